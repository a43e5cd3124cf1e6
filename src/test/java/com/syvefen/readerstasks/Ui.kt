package com.syvefen.readerstasks

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.syvefen.readerstasks.caldav.CalDavClient

typealias Ui = ComposeTestRule

val app get() = ApplicationProvider.getApplicationContext<App>()

fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

fun Ui.waitFor(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun Ui.tap(text: String) = onNodeWithText(text).performClick()

/** Signs in as alice on [server] and waits until [first] shows on the Tasks page. */
fun Ui.signIn(server: Radicale, first: String) {
    app.prefs.setAccount(server.url, "alice", "secret")
    waitFor(first)
}

/** The server's tasks of one list, read with the app's own client. */
fun Radicale.tasks(slug: String) = CalDavClient(url, "alice", "secret").tasks(url + "alice/$slug/")

/** Waits until the server holds what [ok] wants. */
fun <T> eventually(read: () -> T, ok: (T) -> Boolean): T {
    repeat(150) { read().let { if (ok(it)) return it }; Thread.sleep(100) }
    return read().also { check(ok(it)) { "never reached: $it" } }
}
