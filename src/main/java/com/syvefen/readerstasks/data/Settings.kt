/*
 * Keeps the user's choices as one immutable Settings value. Prefs reads every field from
 * SharedPreferences once, when it is built, and offers the value as a StateFlow. Each setter
 * copies the current value with one field changed and passes it to save, which publishes it and
 * writes all fields back.
 */
package com.syvefen.readerstasks.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Enum order is the order a tap on the Settings page cycles through.
enum class ThemeMode { SYSTEM, LIGHT, DARK }
/**
 * Like ThemeMode, these are saved by constant name, so renaming a constant makes valueOf throw in
 * Prefs when an older saved name is loaded.
 */
enum class FontChoice { SERIF, SANS, MONO }
enum class TextSize { SMALL, MEDIUM, LARGE }
enum class Align { LEFT, CENTER }

data class Settings(
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val font: FontChoice = FontChoice.SERIF,
    val textSize: TextSize = TextSize.MEDIUM,
    val align: Align = Align.LEFT,
    val haptics: Boolean = true,
) {
    /**
     * Store checks this before every server call and reports NO_ACCOUNT when it is false.
     */
    val hasAccount get() = serverUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
}

/** The settings, kept in SharedPreferences and offered as a flow that the screens follow. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val _settings = MutableStateFlow(Settings(
        serverUrl = sp.getString("url", "")!!,
        username = sp.getString("username", "")!!,
        password = sp.getString("password", "")!!,
        theme = ThemeMode.valueOf(sp.getString("theme", ThemeMode.SYSTEM.name)!!),
        font = FontChoice.valueOf(sp.getString("font", FontChoice.SERIF.name)!!),
        textSize = TextSize.valueOf(sp.getString("textSize", TextSize.MEDIUM.name)!!),
        align = Align.valueOf(sp.getString("align", Align.LEFT.name)!!),
        haptics = sp.getBoolean("haptics", true),
    ))
    val settings: StateFlow<Settings> = _settings

    private fun save(s: Settings) {
        // The flow is updated first, so screens change at once; apply then writes to disk in the
        // background.
        _settings.value = s
        sp.edit().putString("url", s.serverUrl).putString("username", s.username).putString("password", s.password)
            .putString("theme", s.theme.name).putString("font", s.font.name).putString("textSize", s.textSize.name)
            .putString("align", s.align.name).putBoolean("haptics", s.haptics).apply()
    }

    fun setTheme(v: ThemeMode) = save(settings.value.copy(theme = v))
    fun setFont(v: FontChoice) = save(settings.value.copy(font = v))
    fun setTextSize(v: TextSize) = save(settings.value.copy(textSize = v))
    fun setAlign(v: Align) = save(settings.value.copy(align = v))
    fun setHaptics(v: Boolean) = save(settings.value.copy(haptics = v))

    /** Switches to the opposite of the look now shown; [systemDark] tells what SYSTEM shows. */
    fun toggleTheme(systemDark: Boolean) {
        // SYSTEM while the system is dark counts as dark, so the result is LIGHT; this toggle
        // never sets the theme back to SYSTEM.
        val dark = settings.value.theme == ThemeMode.DARK || (settings.value.theme == ThemeMode.SYSTEM && systemDark)
        setTheme(if (dark) ThemeMode.LIGHT else ThemeMode.DARK)
    }

    /**
     * URL and user name are trimmed, but the password is kept exactly as typed.
     */
    fun setAccount(url: String, username: String, password: String) =
        save(settings.value.copy(serverUrl = url.trim(), username = username.trim(), password = password))
}
