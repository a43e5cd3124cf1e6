/*
 * Drives the Lists page against a local Radicale server: choosing a list, the long-press menu for
 * moving and hiding, unhiding, and deleting a list on the server. openLists fills the server,
 * signs in and opens the page. Its helpers read the names and urls from the store's cache, whose
 * list order is the order the page shows.
 */
package com.syvefen.readerstasks

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.syvefen.readerstasks.caldav.CalDavClient
import com.syvefen.readerstasks.data.Store
import com.syvefen.readerstasks.data.SyncState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    @get:Rule(order = 0)
    val server = Radicale()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read fresh on each use, so it reflects the cache at that moment.
     */
    private val names get() = app.store.cache.value.lists.map { it.name }
    private fun url(name: String) = app.store.cache.value.lists.first { it.name == name }.url

    /** Signs in with lists A, B and C (in the server's order) and opens the Lists page. */
    private fun openLists(): List<String> {
        // Each list gets one task, named after the list, so a test can see which list is open.
        listOf("A", "B", "C").forEach { server.list(it.lowercase(), it); server.task(it.lowercase(), "t", "Task in $it") }
        app.prefs.setAccount(server.url, "alice", "secret")
        // Waits up to 15 seconds for the sync to bring all three lists into the cache.
        rule.waitUntil(15_000) { names.size == 3 }
        // The Tasks page header shows the current list's name followed by two spaces and a down
        // arrow; tapping it opens the Lists page.
        rule.tap(names[0] + "  ▾")
        return names
    }

    private fun menu(name: String): List<String> {
        // A long press opens the menu for that row.
        rule.onNodeWithText(name, substring = true).performTouchInput { longClick() }
        val all = listOf(R.string.move_up, R.string.move_down, R.string.hide_list).map { str(it) }
        // Keeps only the entries that show up in the menu, in move up, move down, hide order, so
        // the result can be compared to an expected list.
        val shown = all.filter { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        // Back closes the menu, so the next call starts from the plain page.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        return shown
    }

    @Test
    fun tapOpensTheListAndTheChoiceStays() {
        val other = openLists()[1]
        rule.tap(other)
        rule.waitFor("Task in $other")
        // A new Store that reads the same cache file shows that the chosen list was saved to the
        // device.
        assertEquals(url(other), Store(File(app.filesDir, "cache.json"), app.prefs).cache.value.currentList)
        rule.tap("$other  ▾")
        // The current list is marked with a check mark on the Lists page.
        rule.onNodeWithText("✓ $other").assertExists()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitFor("Task in $other")
    }

    @Test
    fun moveHideAndUnhideStayAfterASync() {
        val (first, second, third) = openLists()
        rule.onNodeWithText(first, substring = true).performTouchInput { longClick() }
        rule.tap(str(R.string.move_down))
        rule.onNodeWithText(first, substring = true).performTouchInput { longClick() }
        rule.tap(str(R.string.hide_list))
        app.store.syncAll()
        eventually({ app.store.sync.value }) { it == SyncState.Idle }
        // Moving the first list down swaps it with the second, and that order and the hidden flag
        // are still there after a full sync.
        assertEquals(listOf(second, first, third), names)
        assertEquals(listOf(first), app.store.cache.value.lists.filter { it.hidden }.map { it.name })
        // The toggle row shows the hidden lists, each with an unhide action.
        rule.onNode(isToggleable()).performClick()
        rule.tap(str(R.string.unhide))
        assertEquals(emptyList<String>(), app.store.cache.value.lists.filter { it.hidden })
    }

    @Test
    fun menuOffersOnlyWhatFits() {
        val (first, second, third) = openLists()
        // The first list has no move up and the last has no move down.
        assertEquals(listOf(str(R.string.move_down), str(R.string.hide_list)), menu(first))
        assertEquals(listOf(str(R.string.move_up), str(R.string.move_down), str(R.string.hide_list)), menu(second))
        assertEquals(listOf(str(R.string.move_up), str(R.string.hide_list)), menu(third))
        app.store.setHidden(url(first), true)
        app.store.setHidden(url(second), true)
        // With the other two hidden, the third is the only visible list and its menu offers
        // nothing.
        assertEquals(emptyList<String>(), menu(third))
    }

    @Test
    fun removeDeletesTheListOnTheServer() {
        openLists()
        // The delete buttons are taken to follow the cache's list order, so the index of C picks
        // its row.
        rule.onAllNodesWithText(str(R.string.delete))[names.indexOf("C")].performClick()
        eventually({ CalDavClient(server.url, "alice", "secret").taskLists().map { it.name }.sorted() }) { it == listOf("A", "B") }
        assertEquals(listOf("A", "B"), names.sorted())
    }
}
