/*
 * Drives the Settings page and the credentials import and export, against a local Radicale server.
 * Robolectric's shadows record the document pickers and share intents that the app starts, and
 * pick answers them with a chosen file. Stored values are checked through a fresh Prefs, which
 * reads what the app saved.
 */
package com.syvefen.readerstasks

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.syvefen.readerstasks.data.Align
import com.syvefen.readerstasks.data.Credentials
import com.syvefen.readerstasks.data.FontChoice
import com.syvefen.readerstasks.data.Prefs
import com.syvefen.readerstasks.data.Settings
import com.syvefen.readerstasks.data.TextSize
import com.syvefen.readerstasks.data.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0)
    val server = Radicale()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openSettings() {
        rule.tap("⋯")
        rule.tap(str(R.string.settings))
    }

    /** Answers the picker that the last tap opened with [uri]; returns the picker's intent. */
    private fun pick(uri: Uri): Intent {
        // Robolectric records activities started for a result; this takes the latest one, which is
        // the picker the previous tap opened.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        // Sends RESULT_OK with the file's uri back to the activity, as if the user had chosen that
        // file.
        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
        return asked.intent
    }

    @Test
    fun eachSettingCyclesAndStays() {
        openSettings()
        rule.tap(str(R.string.setting_theme, str(R.string.theme_system)))
        rule.tap(str(R.string.setting_font, str(R.string.font_serif)))
        rule.tap(str(R.string.setting_text_size, str(R.string.size_medium)))
        rule.tap(str(R.string.setting_align, str(R.string.align_left)))
        rule.tap(str(R.string.setting_haptics, str(R.string.on)))
        rule.waitFor(str(R.string.setting_theme, str(R.string.theme_light)))
        val expected = Settings(theme = ThemeMode.LIGHT, font = FontChoice.SANS, textSize = TextSize.LARGE, align = Align.CENTER, haptics = false)
        // A new Prefs reads the saved values, so this checks that they were stored and not only
        // shown.
        assertEquals(expected, Prefs(app).settings.value)
        // The page menu offers the opposite of the light look now shown.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.tap("⋯")
        // While the light theme is showing, the page menu offers dark, and choosing it saves DARK.
        rule.tap(str(R.string.theme_dark))
        assertEquals(ThemeMode.DARK, Prefs(app).settings.value.theme)
    }

    @Test
    fun exportWritesTheAccountAndShares() {
        openSettings()
        // Before an account is set, export only shows the empty-credentials message and no picker
        // opens.
        rule.tap(str(R.string.export_credentials))
        rule.waitFor(str(R.string.credentials_empty))
        app.prefs.setAccount(server.url, "alice", "secret")
        rule.tap(str(R.string.export_credentials))
        val file = File(app.cacheDir, "picked.json")
        // The export opens a create-document picker; answering it with this file makes the app
        // write the credentials there.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick(Uri.fromFile(file)).action)
        assertEquals(mapOf("url" to server.url, "username" to "alice", "password" to "secret"),
            Credentials.read(file.readText(), "readers-tasks", setOf("url", "username", "password")))
        rule.tap(str(R.string.share_export))
        // The share chooser wraps the real send intent in EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The file is shared as a content uri under the app's file-provider authority, not as a
        // file path.
        assertEquals("content://com.syvefen.readerstasks.files/credentials/" + Credentials.fileName("tasks"),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
    }

    @Test
    fun importFillsTheAccountOrSaysWhyNot() {
        server.list("home", "Home")
        server.task("home", "milk", "Milk")
        rule.tap(str(R.string.account_needed))
        // Deletes the file first and writes it only when text is given, so null leaves the picker
        // pointing at a file that does not exist.
        fun import(text: String?): String {
            val file = File(app.cacheDir, "in.json").apply { delete(); if (text != null) writeText(text) }
            rule.tap(str(R.string.import_credentials))
            pick(Uri.fromFile(file))
            return file.path
        }
        import("not json")
        rule.waitFor(str(R.string.credentials_not_file))
        import("""{"format":"readers-credentials","readers-notes":{"url":"x"}}""")
        rule.waitFor(str(R.string.credentials_nothing, str(R.string.app_name)))
        import(null)
        rule.waitFor(str(R.string.credentials_unreadable, ""), substring = true)
        import(String(Credentials.build("readers-tasks", mapOf("url" to server.url, "username" to "alice", "password" to "secret"))))
        rule.waitFor("Milk")
        assertEquals("alice", app.prefs.settings.value.username)
    }
}
