/*
 * Shared Compose pieces for every page. ReadersTheme turns a Settings value into colours and text
 * styles and provides them through LocalColors, LocalTypo and a matching Material colour scheme.
 * The other composables here read those locals, so outside ReadersTheme they fall back to black on
 * white with default text. Taps use clickable modifiers with no indication, so nothing ripples.
 * TextMenu and TextPrompt draw over the page through Overlay, which also takes the back press
 * while shown.
 */
package com.syvefen.readerstasks.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvefen.readerstasks.App
import com.syvefen.readerstasks.R
import com.syvefen.readerstasks.data.Align
import com.syvefen.readerstasks.data.Cache
import com.syvefen.readerstasks.data.FontChoice
import com.syvefen.readerstasks.data.Settings
import com.syvefen.readerstasks.data.TextSize
import com.syvefen.readerstasks.data.ThemeMode

// The plain look: black on white (or the reverse), one typeface, no ripples.
data class Colors(val fg: Color, val dim: Color, val bg: Color, val isDark: Boolean)
/**
 * Body, title and small styles, all derived from the body size in ReadersTheme.
 */
data class Typo(val body: TextStyle, val title: TextStyle, val small: TextStyle)

/**
 * These defaults apply only outside ReadersTheme. Because these are static locals, providing a new
 * value recomposes everything below the provider.
 */
val LocalColors = staticCompositionLocalOf { Colors(Color.Black, Color.DarkGray, Color.White, false) }
val LocalTypo = staticCompositionLocalOf { Typo(TextStyle.Default, TextStyle.Default, TextStyle.Default) }

/**
 * Shared by rows, titles and rules, so their text and lines start at the same inset.
 */
val rowPadH = 20.dp
val rowPadV = 14.dp

@Composable
fun ReadersTheme(s: Settings, content: @Composable () -> Unit) {
    // SYSTEM follows isSystemInDarkTheme, so the page changes when the system switches.
    val dark = when (s.theme) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    // Dark mode is light grey on black with a mid grey for dim text; light mode is black on white.
    val c = if (dark) Colors(Color(0xFFF0F0F0), Color(0xFFA0A0A0), Color.Black, true)
    else Colors(Color.Black, Color(0xFF5A5A5A), Color.White, false)
    val size = when (s.textSize) {
        TextSize.SMALL -> 16.sp
        TextSize.MEDIUM -> 19.sp
        TextSize.LARGE -> 23.sp
    }
    // Line height is 1.35 times the size, so 19.sp gives 25.65.sp.
    val body = TextStyle(
        color = c.fg, fontSize = size, lineHeight = size * 1.35f,
        fontFamily = when (s.font) {
            FontChoice.SERIF -> FontFamily.Serif
            FontChoice.SANS -> FontFamily.SansSerif
            FontChoice.MONO -> FontFamily.Monospace
        },
        textAlign = if (s.align == Align.LEFT) TextAlign.Start else TextAlign.Center,
    )
    // For MEDIUM, the title is 21.85.sp in medium weight and the small style is 15.2.sp in the dim
    // colour.
    val typo = Typo(body, body.copy(fontSize = size * 1.15f, fontWeight = FontWeight.Medium), body.copy(color = c.dim, fontSize = size * 0.8f))
    // Material components use the same foreground and background as the custom locals.
    val scheme = if (dark) darkColorScheme(primary = c.fg, background = c.bg, surface = c.bg, onSurface = c.fg)
    else lightColorScheme(primary = c.fg, background = c.bg, surface = c.bg, onSurface = c.fg)
    MaterialTheme(colorScheme = scheme) {
        // LocalContentColor gives the foreground to Material content that sets no colour of its
        // own.
        CompositionLocalProvider(LocalColors provides c, LocalTypo provides typo, LocalContentColor provides c.fg, content = content)
    }
}

/**
 * A null interaction source and indication give a tap with no ripple.
 */
fun Modifier.noRippleClickable(onClick: () -> Unit) = clickable(interactionSource = null, indication = null, onClick = onClick)

/** A haptic tick, which does nothing while haptics are off in the settings. */
@Composable
fun rememberTick(): () -> Unit {
    val haptic = LocalHapticFeedback.current
    // Reads the haptics flag from the App's Prefs, so the application context must be App.
    val on = (LocalContext.current.applicationContext as App).prefs.settings.collectAsState().value.haptics
    // Keyed on both values, so turning haptics off replaces the lambda at the next recomposition.
    return remember(haptic, on) { { if (on) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) } }
}

/** The base text: the typeface, size and alignment of the settings. */
@Composable
fun T(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTypo.current.body,
) = Text(text, modifier, color = color, textAlign = textAlign, overflow = TextOverflow.Ellipsis, maxLines = maxLines, style = style)

/** A dim small line. */
@Composable
fun Small(text: String, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE, color: Color = Color.Unspecified) =
    T(text, modifier, color, maxLines = maxLines, style = LocalTypo.current.small)

/**
 * A 1 dp line in the dim colour, inset by the row padding on both sides.
 */
@Composable
fun Rule(extra: Modifier = Modifier) =
    Box(extra.padding(horizontal = rowPadH).fillMaxWidth().height(1.dp).background(LocalColors.current.dim))

/** The full-screen background; menus and prompts are drawn over it. */
@Composable
fun Page(content: @Composable BoxScope.() -> Unit) =
    Box(Modifier.fillMaxSize().background(LocalColors.current.bg), content = content)

@Composable
fun ScreenTitle(
    title: String,
    onBack: (() -> Unit)? = null,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    onTitleClick: (() -> Unit)? = null,
) {
    val type = LocalTypo.current
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back arrow is drawn only when onBack is given.
        if (onBack != null) T("‹", Modifier.noRippleClickable(onBack).padding(horizontal = rowPadH, vertical = rowPadV), style = type.title)
        // The title fills the remaining width on one line. It gets its own start padding only when
        // no arrow stands before it.
        T(title, Modifier.weight(1f).then(if (onTitleClick != null) Modifier.noRippleClickable(onTitleClick) else Modifier)
            .padding(start = if (onBack == null) rowPadH else 0.dp, top = rowPadV, bottom = rowPadV), maxLines = 1, style = type.title)
        // The action word shows whenever action is set, even when onAction is null, and then a tap
        // does nothing.
        if (action != null) T(action, Modifier.noRippleClickable { onAction?.invoke() }.padding(horizontal = rowPadH, vertical = rowPadV), style = type.title)
    }
    Rule()
}

/** A tappable row: a label, an optional dim line under it and a dim word on the right. */
@Composable
fun TextRow(
    label: String,
    sub: String? = null,
    selected: Boolean = false,
    extraRight: String? = null,
    enabled: Boolean = true,
    labelStyle: TextStyle = LocalTypo.current.body,
    onClick: (() -> Unit)? = null,
) {
    val c = LocalColors.current
    // Without onClick the row takes no taps; when disabled, the clickable ignores taps and the
    // label turns dim.
    val tap = if (onClick != null) Modifier.clickable(null, null, enabled, onClick = onClick) else Modifier
    Row(Modifier.fillMaxWidth().then(tap).padding(horizontal = rowPadH, vertical = rowPadV), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A selected row is marked by a check mark before its label.
            T(if (selected) "✓ $label" else label, color = if (enabled) Color.Unspecified else c.dim, style = labelStyle)
            if (sub != null) Small(sub)
        }
        if (extraRight != null) T(extraRight, Modifier.padding(start = 12.dp), color = c.dim)
    }
}

/** One task list on the Lists page: tap opens it, long-press opens its menu, the word on the right removes it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ListRow(name: String, cache: Cache, onClick: () -> Unit, onRemove: () -> Unit, onOpenMenu: () -> Unit) {
    // When no list has been chosen, the first list that is not hidden counts as current.
    val current = cache.currentList ?: cache.lists.firstOrNull { !it.hidden }?.url
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A tap opens the list and a long press opens its menu. The delete word sits outside this
        // box, so tapping it does not open the list.
        Box(Modifier.weight(1f).combinedClickable(null, null, onLongClick = onOpenMenu, onClick = onClick)) {
            // The row knows only the name, so it is marked when the current list has this name.
            TextRow(name, selected = cache.lists.any { it.url == current && it.name == name })
        }
        T(stringResource(R.string.delete), Modifier.noRippleClickable(onRemove).padding(horizontal = rowPadH, vertical = rowPadV),
            color = LocalColors.current.dim)
    }
}

class MenuItem(val label: String, val onClick: () -> Unit)

/** A box over the page; a tap beside it or back closes it. */
@Composable
private fun Overlay(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    val c = LocalColors.current
    BackHandler(onBack = onDismiss)
    /**
     * A translucent layer over the page; tapping it dismisses.
     */
    Box(Modifier.fillMaxSize().background(c.bg.copy(alpha = 0.6f)).noRippleClickable(onDismiss), contentAlignment = Alignment.Center) {
        // The empty click handler keeps taps inside the box from reaching the layer behind and
        // dismissing. The column scrolls when its content is taller than the screen.
        Column(Modifier.padding(24.dp).border(1.dp, c.fg).background(c.bg).noRippleClickable {}.padding(vertical = 8.dp).verticalScroll(rememberScrollState())) {
            content()
        }
    }
}

/** A menu over the page: tapping an item runs it, then closes the menu through [onDismiss]. */
@Composable
fun TextMenu(title: String?, items: List<MenuItem>, onDismiss: () -> Unit) = Overlay(onDismiss) {
    // The title may take up to three lines and is separated from the items by a rule.
    if (title != null) {
        T(title, Modifier.padding(horizontal = rowPadH, vertical = rowPadV), maxLines = 3, style = LocalTypo.current.title)
        Rule()
    }
    // The item's action runs before the menu is dismissed.
    for (item in items) TextRow(item.label) { item.onClick(); onDismiss() }
}

/** A one-field prompt. */
@Composable
fun TextPrompt(title: String, initial: String?, confirm: String?, onConfirm: (String) -> Unit, onDismiss: () -> Unit) = Overlay(onDismiss) {
    // Remembered without a key, so initial is read only when the prompt first appears.
    var text by remember { mutableStateOf(initial.orEmpty()) }
    T(title, Modifier.padding(horizontal = rowPadH, vertical = rowPadV), style = LocalTypo.current.title)
    // No keyboard action is set, so the Done key does not confirm.
    ReaderTextField(text, { text = it }, Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 6.dp), "", ImeAction.Done)
    Rule()
    Row {
        Box(Modifier.weight(1f)) { TextRow(stringResource(R.string.action_cancel), onClick = onDismiss) }
        // Confirm passes the text but does not call onDismiss, so the caller must close the prompt
        // itself.
        Box(Modifier.weight(1f)) { TextRow(confirm ?: stringResource(R.string.action_ok)) { onConfirm(text) } }
    }
}

@Composable
fun ReaderTextField(
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    imeAction: ImeAction = ImeAction.Done,
    secret: Boolean = false,
) {
    val c = LocalColors.current
    val style = LocalTypo.current.body
    // Always a single line; secret switches to a password keyboard and masks the characters.
    BasicTextField(
        value, onChange, modifier,
        textStyle = style,
        singleLine = true,
        cursorBrush = SolidColor(c.fg),
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text, imeAction = imeAction),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        decorationBox = { field ->
            Box {
                // The placeholder is drawn only while the value is empty, and the field is drawn
                // over it.
                if (value.isEmpty()) T(placeholder, color = c.dim, maxLines = 1)
                field()
            }
        },
    )
}
