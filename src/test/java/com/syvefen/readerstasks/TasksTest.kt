/*
 * Drives the Tasks page against a local Radicale server and checks each change on the server's
 * copy of the task: adding, completing and reopening, renaming, due dates, deleting, links, drag
 * reordering, auto-scroll and the due labels. start fills one list and signs in; onServer reads a
 * task back by its unescaped SUMMARY. longPress holds long enough on both clocks to open the menu
 * or start a drag.
 */
package com.syvefen.readerstasks

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import com.syvefen.readerstasks.caldav.Ics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    @get:Rule(order = 0)
    val server = Radicale()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A date-only DUE line the given number of days from today; for example, due(-3) gives a date
     * three days ago.
     */
    private fun due(days: Long) = "DUE;VALUE=DATE:" + LocalDate.now().plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE)

    private fun start(vararg tasks: Pair<String, Array<String>>) {
        server.list("home", "Home")
        // The uid is the summary's letters alone, and the summary is escaped so commas, semicolons
        // and backslashes reach the server intact.
        tasks.forEach { (summary, lines) -> server.task("home", summary.filter { it.isLetter() }, Ics.escape(summary), *lines) }
        rule.signIn(server, tasks.first().first)
    }

    /**
     * Returns null when no task on the server has that summary.
     */
    private fun onServer(summary: String) = server.tasks("home").map { it.ics }.firstOrNull { Ics.text(it, "SUMMARY") == summary }

    /**
     * A press held past the long-press time, near the row's lower edge, which still belongs to this row; the rows
     * read that time off another clock than the test's events.
     */
    private fun longPress(text: String, moves: Int = 0, step: Float = -25f) {
        // Presses 2 px above the row's lower edge, which is still inside that row.
        rule.onNodeWithText(text).performTouchInput { down(bottomCenter - Offset(0f, 2f)) }
        // Both the Compose test clock and the Robolectric system clock move one second, since the
        // rows time the long press on the system clock.
        rule.mainClock.advanceTimeBy(1000)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // Each move shifts the pointer by step pixels; the default is 25 px upward.
        repeat(moves) { rule.onNodeWithText(text).performTouchInput { moveBy(Offset(0f, step)) } }
        rule.onNodeWithText(text).performTouchInput { up() }
    }

    @Test
    fun newTaskIsWrittenToTheServer() {
        start("Milk" to arrayOf())
        rule.tap(str(R.string.new_task))
        // Comma, semicolon and backslash check that the title is escaped on the way to the server
        // and read back unchanged.
        rule.onNode(hasSetTextAction()).performTextInput("Pay 5, then; go\\home")
        rule.tap(str(R.string.action_add))
        rule.waitFor("Pay 5, then; go\\home")
        eventually({ onServer("Pay 5, then; go\\home") }) { it != null }
    }

    @Test
    fun checkCompletesAndUncheckReopens() {
        start("Milk" to arrayOf(), "Bread" to arrayOf())
        // Clicks the empty check box whose sibling is the Milk text, in the unmerged tree where
        // the box is its own node.
        rule.onNode(hasText("☐") and hasAnySibling(hasText("Milk")), useUnmergedTree = true).performClick()
        eventually({ onServer("Milk")!! }) { Ics.value(it, "STATUS") == "COMPLETED" }
        // Opens the done section by its count, so the completed task's ticked box can be tapped.
        rule.tap(str(R.string.done_count, 1))
        rule.tap("☑")
        eventually({ onServer("Milk")!! }) { Ics.value(it, "STATUS") == "NEEDS-ACTION" }
    }

    @Test
    fun renameKeepsTheDueDate() {
        start("Milk" to arrayOf(due(1)))
        rule.tap("Milk")
        rule.onNode(hasSetTextAction()).performTextReplacement("Oat milk")
        rule.tap(str(R.string.action_ok))
        val ics = eventually({ onServer("Oat milk") }) { it != null }!!
        // Only the summary changes; the due date stays one day ahead.
        assertEquals(LocalDate.now().plusDays(1), Ics.due(ics))
    }

    @Test
    fun menuSetsAndClearsTheDueDateAndDeletes() {
        start("Bread" to arrayOf())
        longPress("Bread")
        rule.tap(str(R.string.due_tomorrow_set))
        rule.waitFor(str(R.string.due_tomorrow))
        eventually({ Ics.due(onServer("Bread")!!) }) { it == LocalDate.now().plusDays(1) }
        longPress("Bread")
        rule.tap(str(R.string.due_clear))
        eventually({ onServer("Bread")!! }) { Ics.value(it, "DUE") == null }
        longPress("Bread")
        rule.tap(str(R.string.delete))
        eventually({ server.tasks("home") }) { it.isEmpty() }
    }

    @Test
    fun linksOpenTheirAppOrSayNoneCan() {
        start("Ring +41 79 123 45 67, mail ann@example.com, see www.example.com" to arrayOf())
        val title = "Ring +41 79 123 45 67, mail ann@example.com, see www.example.com"
        longPress(title)
        rule.onNodeWithText(str(R.string.link_write) + " ann@example.com").assertExists()
        rule.tap(str(R.string.link_open) + " www.example.com")
        assertEquals("https://www.example.com", shadowOf(app).nextStartedActivity.dataString)
        // From here Robolectric starts only activities that some installed app can handle, so the
        // call link finds none and the app shows its no-app toast.
        shadowOf(app).checkActivities(true)
        longPress(title)
        rule.tap(str(R.string.link_call) + " +41 79 123 45 67")
        assertEquals(str(R.string.no_app_for_this), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dragReordersAndTheOrderStays() {
        start("Milk" to arrayOf(), "Bread" to arrayOf(), "Eggs" to arrayOf())
        rule.waitFor("Eggs")
        val before = app.store.openTasks(app.store.cache.value.lists[0].url).map { it.summary }
        // Twelve moves of 25 px upward, 300 px in all, carry the third row above the other two.
        longPress(before[2], moves = 12)
        val list = app.store.cache.value.lists[0].url
        val after = listOf(before[2], before[0], before[1])
        eventually({ app.store.openTasks(list).map { it.summary } }) { it == after }
        // After a full sync the stored order is unchanged.
        app.store.syncAll()
        eventually({ app.store.cache.value.syncedAt }) { it > 0 && app.store.sync.value is com.syvefen.readerstasks.data.SyncState.Idle }
        assertEquals(after, app.store.openTasks(list).map { it.summary })
        // Dragged back, the rows stand as they first came, and that order is stored too.
        longPress(before[2], moves = 12, step = 25f)
        eventually({ app.store.openTasks(list).map { it.summary } }) { it == before }
    }

    @Test
    fun dragNearTheBottomScrollsWithTheRowUnderTheFinger() {
        // Thirty rows named "Row aa" to "Row cj", enough to run past the bottom of the screen.
        start(*Array(30) { "Row " + ('a' + it / 10) + ('a' + it % 10) to arrayOf<String>() })
        val list = app.store.cache.value.lists[0].url
        rule.waitUntil(15_000) { app.store.openTasks(list).size == 30 }
        val row = rule.onNodeWithText(app.store.openTasks(list)[0].summary)
        var finger = row.fetchSemanticsNode().boundsInRoot.center.y
        // The drag aims for 40 px above the new-task button, where the list should start
        // scrolling.
        val edge = rule.onNodeWithText(str(R.string.new_task)).fetchSemanticsNode().boundsInRoot.top - 40f
        row.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1000)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // Moves in 20 px steps while keeping track of where the finger is, until it reaches that
        // edge.
        while (finger < edge) { row.performTouchInput { moveBy(Offset(0f, 20f)) }; finger += 20f }
        // Six small moves, each followed by idling, give the auto-scroll time to run while the row
        // is held.
        repeat(6) { row.performTouchInput { moveBy(Offset(0f, 1f)) }; finger += 1f; rule.waitForIdle() }
        val drawn = row.fetchSemanticsNode().boundsInRoot
        row.performTouchInput { up() }
        // The dragged row must stay within one row height of the finger while the list scrolls
        // beneath it.
        assertTrue("row at ${drawn.center.y}, finger at $finger", abs(drawn.center.y - finger) < drawn.height)
    }

    @Test
    fun dueLabelsReadAsDays() {
        // 0 days reads as today, -3 as three days late, 3 as the weekday name, and 30 as day and
        // short month, all in lower case.
        start("Today" to arrayOf(due(0)), "Late" to arrayOf(due(-3)), "Soon" to arrayOf(due(3)), "Later" to arrayOf(due(30)))
        rule.waitFor(str(R.string.due_today))
        rule.waitFor(str(R.string.due_late, 3))
        rule.waitFor(LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("EEEE")).lowercase())
        rule.waitFor(LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("d MMM")).lowercase())
    }

    @Test
    fun addRequestOpensThePromptOnceAListIsThere() {
        // Delivers an add-task intent to the running activity, as an outside request would.
        val request = { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, Intent(MainActivity.ACTION_ADD)) }
        rule.runOnUiThread(request)
        rule.waitForIdle()
        // With no list yet, the request opens no prompt.
        assertTrue(rule.onAllNodes(hasText(str(R.string.action_add))).fetchSemanticsNodes().isEmpty())
        start("Milk" to arrayOf())
        // Once a list arrives, the earlier request opens the add prompt.
        rule.waitFor(str(R.string.action_add))
        rule.tap(str(R.string.action_cancel))
        rule.runOnUiThread(request)
        rule.tap(str(R.string.action_cancel))
        rule.waitForIdle()
        // After cancelling the second request's prompt, no add prompt is left on screen.
        assertTrue(rule.onAllNodes(hasText(str(R.string.action_add))).fetchSemanticsNodes().isEmpty())
    }
}
