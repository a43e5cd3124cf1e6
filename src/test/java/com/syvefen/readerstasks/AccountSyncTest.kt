/*
 * Runs the app against a local Radicale server and checks signing in, syncing and the reason given
 * for each kind of failed sync. Each test fills the server first, then drives the UI or the store,
 * and waits for the outcome it expects. Rule order 0 starts the server before the activity of rule
 * order 1 is launched.
 */
package com.syvefen.readerstasks

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpServer
import com.syvefen.readerstasks.caldav.CalDavException.Reason
import com.syvefen.readerstasks.data.Store
import com.syvefen.readerstasks.data.SyncState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class AccountSyncTest {
    @get:Rule(order = 0)
    val server = Radicale()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * One open task due tomorrow, one open task with no date and one completed task, so the page
     * should show a due label and a done count of 1.
     */
    private fun lists() {
        server.list("home", "Home")
        server.task("home", "milk", "Milk", "DUE;VALUE=DATE:" + LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE))
        server.task("home", "bread", "Bread")
        server.task("home", "eggs", "Eggs", "STATUS:COMPLETED")
    }

    @Test
    fun connectBringsTheListsAndTasks() {
        lists()
        rule.tap(str(R.string.account_needed))
        // The account page's text fields, taken in screen order as server address, user name and
        // password.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(server.url)
        fields[1].performTextInput("alice")
        fields[2].performTextInput("secret")
        rule.tap(str(R.string.connect))
        rule.waitFor("Milk")
        rule.waitFor(str(R.string.due_tomorrow))
        rule.waitFor(str(R.string.done_count, 1))
        // The synced label is matched with an empty argument as a substring, since the time it
        // shows is not known in advance.
        rule.waitFor(str(R.string.synced, ""), substring = true)
        // The cache survives a restart: a new store reads the same lists and tasks from the device.
        assertEquals(app.store.cache.value, Store(File(app.filesDir, "cache.json"), app.prefs).cache.value)
    }

    @Test
    fun syncNowBringsNewServerTasks() {
        lists()
        rule.signIn(server, "Milk")
        server.task("home", "juice", "Juice")
        rule.tap("⋯")
        rule.tap(str(R.string.sync_now))
        rule.waitFor("Juice")
    }

    @Test
    fun eachFailureHasItsReason() {
        server.list("cal", "Events", user = "bob", comp = "VEVENT")
        // Port 0 lets the system pick a free port; every request gets 501 with a length of -1,
        // which means no response body.
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        web.createContext("/") { it.sendResponseHeaders(501, -1); it.close() }
        web.start()
        // Saves an account, starts a full sync and polls the store's sync state until it becomes
        // an Error, then returns that error's reason.
        fun reason(url: String, user: String, password: String = "secret"): Reason {
            app.prefs.setAccount(url, user, password)
            app.store.syncAll()
            return (eventually({ app.store.sync.value }) { it is SyncState.Error } as SyncState.Error).reason
        }
        assertEquals(Reason.WRONG_LOGIN, reason(server.url, "alice", "wrong"))
        // bob's only calendar holds VEVENT items, so the account has no list that can hold tasks.
        assertEquals(Reason.NO_TASK_LIST, reason(server.url, "bob"))
        assertEquals(Reason.METHOD_UNSUPPORTED, reason("http://127.0.0.1:${web.address.port}/", "alice"))
        web.stop(0)
        // Once the server is stopped, the connection is refused, which is expected to come back as
        // OTHER.
        assertEquals(Reason.OTHER, reason("http://127.0.0.1:${web.address.port}/", "alice"))
        // An empty address counts as having no account at all.
        assertEquals(Reason.NO_ACCOUNT, reason("", "alice"))
    }
}
