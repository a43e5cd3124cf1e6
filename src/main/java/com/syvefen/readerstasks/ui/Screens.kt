/*
 * Compose screens for a task app: one list's tasks, the list picker, settings and the account
 * login. Each screen reads app.store.cache, app.store.sync and app.prefs.settings through
 * collectAsState, so any store or prefs write shows up on the next recomposition. User actions go
 * back only through app.store and app.prefs calls, never by editing state in place. Navigation
 * uses Nav push and pop, with BackHandler on the sub-screens, while which menu or prompt is open
 * lives in remembered state local to each screen. The top-level helpers format due dates, sync
 * errors and link actions, and TasksCredentialsRows gives the settings and account pages the same
 * export and import rows.
 */
package com.syvefen.readerstasks.ui

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readerstasks.App
import com.syvefen.readerstasks.BuildConfig
import com.syvefen.readerstasks.MainActivity
import com.syvefen.readerstasks.R
import com.syvefen.readerstasks.caldav.CalDavException
import com.syvefen.readerstasks.data.Align
import com.syvefen.readerstasks.data.FontChoice
import com.syvefen.readerstasks.data.ListInfo
import com.syvefen.readerstasks.data.Settings
import com.syvefen.readerstasks.data.SyncState
import com.syvefen.readerstasks.data.TaskRow
import com.syvefen.readerstasks.data.TextSize
import com.syvefen.readerstasks.data.ThemeMode
import com.syvefen.readerstasks.data.findLinks
import com.syvefen.readerstasks.data.openLink
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.Locale

// Formats a due date the way a human reads it: today, tomorrow, days late, a
// weekday inside the coming week, and a date further out.
@Composable
fun dueLabel(date: LocalDate?): String {
    if (date == null) return ""
    // Signed whole days from today to the due date; a task due three days ago gives -3, which the
    // late branch shows as 3.
    val days = ChronoUnit.DAYS.between(LocalDate.now(), date)
    // Branch order matters: 0 and 1 are caught first, then every negative value, so the weekday
    // branch only sees 2 to 6 days ahead.
    return when {
        days == 0L -> stringResource(R.string.due_today)
        days == 1L -> stringResource(R.string.due_tomorrow)
        days < 0 -> stringResource(R.string.due_late, -days)
        // For example, a task due in 4 days shows its weekday name in lower case; from 7 days out
        // it shows day and short month instead.
        days < 7 -> date.format(DateTimeFormatter.ofPattern("EEEE")).lowercase()
        else -> date.format(DateTimeFormatter.ofPattern("d MMM")).lowercase()
    }
}

// Turns a sync failure into a line worth reading: a wrong password says so, a
// missing task list says why, and anything else shows what happened.
@Composable
fun syncErrorText(e: SyncState.Error): String = when (e.reason) {
    // Each known reason maps to fixed text, so the raw exception message is not shown for these.
    CalDavException.Reason.WRONG_LOGIN -> stringResource(R.string.error_wrong_login)
    CalDavException.Reason.NO_TASK_LIST -> stringResource(R.string.error_no_task_list)
    // A missing account reuses the same prompt string the task page shows when no account is set.
    CalDavException.Reason.NO_ACCOUNT -> stringResource(R.string.account_needed)
    // Only this reason and the fallback pass e.message into the string as a format argument.
    CalDavException.Reason.METHOD_UNSUPPORTED ->
        stringResource(R.string.error_method_unsupported, e.message)
    else -> stringResource(R.string.sync_failed_detail, e.message)
}

// Every link found in a task's text, as menu actions: open a website, a
// mailing app or a dialer.
@Composable
fun linkItems(context: Context, text: String): List<MenuItem> {
    // The labels are resolved here because stringResource is composable and cannot be called later
    // inside the click lambda.
    val callLabel = stringResource(R.string.link_call)
    val writeLabel = stringResource(R.string.link_write)
    val openLabel = stringResource(R.string.link_open)
    val cantOpen = stringResource(R.string.no_app_for_this)
    return buildList {
        // Links come out in the order findLinks returns them, and each one becomes exactly one
        // menu item.
        for (link in findLinks(text)) {
            // The prefix depends only on the URI scheme: "tel:" gets the call label, "mailto:" the
            // write label, and anything else the open label.
            val prefix = when {
                link.uri.startsWith("tel:") -> callLabel
                link.uri.startsWith("mailto:") -> writeLabel
                else -> openLabel
            }
            // The item reads as the verb followed by the link's visible text, not its URI.
            val label = "$prefix ${link.text}"
            // Keyed on context, link and the failure text, so the click lambda stays the same
            // object across recompositions until one of them changes.
            val act = remember(context, link, cantOpen) {
                {
                    // openLink returns false when nothing could handle the URI, and only then is
                    // the short toast shown.
                    if (!openLink(context, link.uri)) {
                        Toast.makeText(context, cantOpen, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // The menu item runs act when tapped.
            add(MenuItem(label, onClick = act))
        }
    }
}

// TASKS — one list of your choice. Open tasks on top in drag order, finished
// ones folded shut below. Check a task to finish it, long-press for the rest.
// « NEW TASK » shows only once there is a list to add to.
@Composable
fun TasksScreen(nav: Nav, app: App) {
    // The three collected flows drive this screen; a change to any of them recomposes it and
    // recomputes everything below.
    val cache by app.store.cache.collectAsState()
    val syncState by app.store.sync.collectAsState()
    val s by app.prefs.settings.collectAsState()
    val c = LocalColors.current
    val type = LocalTypo.current
    // tick() is called before each check toggle, before the store call.
    val tick = rememberTick()

    // When no list has been chosen, the first list that is not hidden stands in. This is null when
    // there are no lists or all are hidden, which hides the new-task row and the prompt.
    val currentList = cache.currentList ?: cache.lists.firstOrNull { !it.hidden }?.url
    val currentInfo = cache.lists.firstOrNull { it.url == currentList }
    // Open and done rows are fetched from the store again on every composition, and both are empty
    // when there is no current list.
    val open = currentList?.let { app.store.openTasks(it) }.orEmpty()
    val done = currentList?.let { app.store.doneTasks(it) }.orEmpty()

    // Finished tasks start folded, and this flag resets whenever the screen leaves composition.
    var showDone by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // A pending add request from the activity opens the prompt.
    val addRequests = (LocalContext.current as? MainActivity)?.addRequests
    // The effect runs on first composition and again when addRequests changes. It clears
    // pendingAdd before opening the prompt, so the same request is not taken twice.
    LaunchedEffect(addRequests) {
        if (app.pendingAdd) {
            app.pendingAdd = false
            adding = true
        }
    }
    // The row whose action menu is open, or null. Open tasks set it by long-press and finished
    // tasks by tap.
    var menuFor by remember { mutableStateOf<TaskRow?>(null) }
    // The row being renamed, or null. A tap on an open task or the menu's rename item sets it.
    var renameFor by remember { mutableStateOf<TaskRow?>(null) }
    var pageMenu by remember { mutableStateOf(false) }

    // Once an account exists: pull fresh, but only when the cache is stale —
    // so a recently synced page shows at once.
    LaunchedEffect(s.hasAccount) {
        // Syncs only when an account exists and the cache reports itself stale. Because the effect
        // is keyed on hasAccount, it also fires right after an account is added.
        if (s.hasAccount && app.store.isStale()) app.store.syncAll()
    }

    Page {
        Column(Modifier.fillMaxSize()) {
            // The title carries the list's name with a disclosure mark.
            ScreenTitle(
                (currentInfo?.name ?: stringResource(R.string.app_name)) + "  ▾",
                null,
                "⋯",
                { pageMenu = true },
                { nav.push(Screen.Lists) },
            )

            // Without an account, this row leads to the account page in place of any list content.
            if (!s.hasAccount) {
                TextRow(
                    label = stringResource(R.string.account_needed),
                    labelStyle = type.title,
                    onClick = { nav.push(Screen.Account) },
                )
            }

            // Open tasks, in drag order; long-press opens a task's menu.
            ReorderableColumn(
                open,
                { it.href },
                { ordered -> if (currentList != null) app.store.reorder(currentList, ordered) },
                { menuFor = it },
                { row, _ ->
                    TaskLine(row, done = false,
                        onCheck = {
                            tick()
                            if (currentList != null) app.store.setCompleted(currentList, row, true)
                        },
                        onClick = { renameFor = row })
                },
                Modifier.weight(1f),
                PaddingValues(top = 8.dp, bottom = 16.dp),
            ) {
                // The empty-list hint appears only when an account and a list exist, so it never
                // sits beside the account prompt.
                if (s.hasAccount && open.isEmpty() && currentList != null) {
                    item { Small(stringResource(R.string.no_tasks), Modifier.padding(horizontal = rowPadH)) }
                }
                // Finished tasks fold shut on a tap of the counter line.
                if (done.isNotEmpty()) {
                    // The counter row stays visible while finished tasks are folded, and it is the
                    // only toggle for showDone.
                    item {
                        TextRow(
                            label = stringResource(R.string.done_count, done.size),
                            labelStyle = type.title,
                            onClick = { showDone = !showDone },
                        )
                    }
                    if (showDone) {
                        // The "done" prefix keeps these keys apart from the open rows, which are
                        // keyed by bare href, because a lazy list rejects duplicate keys.
                        items(done, key = { "done" + it.href }) { row ->
                            TaskLine(row, done = true,
                                onCheck = {
                                    tick()
                                    if (currentList != null) app.store.setCompleted(currentList, row, false)
                                },
                                onClick = { menuFor = row })
                        }
                    }
                }
            }

            Rule()

            // Adding needs a target list, so the row is left out while currentList is null.
            if (currentList != null) {
                TextRow(
                    label = stringResource(R.string.new_task),
                    labelStyle = type.title,
                    onClick = { adding = true },
                )
            }

            // The cast below is needed because a delegated property cannot be smart-cast. The Idle
            // branch stays blank until a first sync has set syncedAt above zero.
            val footer = when (syncState) {
                is SyncState.Running -> stringResource(R.string.syncing)
                is SyncState.Error -> syncErrorText(syncState as SyncState.Error)
                is SyncState.Idle -> if (cache.syncedAt > 0) {
                    // Only hour and minute are shown, in the default locale, so a sync at 14:05 on
                    // any day reads "14:05".
                    stringResource(R.string.synced, SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(cache.syncedAt)))
                } else ""
            }
            // The footer is capped at one line, so a long error text is cut off here.
            Small(footer, Modifier.padding(horizontal = rowPadH, vertical = 6.dp), maxLines = 1)

            // An empty box that takes the navigation bar inset, keeping the last rows above the
            // system bar.
            Box(Modifier.navigationBarsPadding())
        }

        // A request that comes before any list waits here until one is shown.
        if (adding && currentList != null) {
            TextPrompt(
                title = stringResource(R.string.new_task_prompt),
                initial = null,
                confirm = stringResource(R.string.action_add),
                onConfirm = { adding = false; app.store.add(currentList!!, it) },
                onDismiss = { adding = false },
            )
        }

        if (renameFor != null) {
            // The row is copied into a local, so the confirm lambda keeps the same row even after
            // renameFor is cleared.
            val row = renameFor!!
            TextPrompt(
                title = stringResource(R.string.rename_prompt),
                initial = row.summary,
                confirm = null,
                onConfirm = {
                    renameFor = null
                    if (it != row.summary) app.store.rename(currentList!!, row, newSummary = it, newDue = null, clearDue = false)
                },
                onDismiss = { renameFor = null },
            )
        }

        // The menu's items are rebuilt on each composition from the row it was opened for, which
        // may be an open or a finished task.
        menuFor?.let { row ->
            val items = buildList {
                // The first item flips the task's state: a finished task offers reopen, and an
                // open one offers complete.
                if (row.completed) {
                    add(MenuItem(stringResource(R.string.reopen)) { app.store.setCompleted(currentList!!, row, false) })
                } else {
                    add(MenuItem(stringResource(R.string.complete)) { app.store.setCompleted(currentList!!, row, true) })
                }
                // The links inside the title, each actionable.
                addAll(linkItems(context, row.summary))
                add(MenuItem(stringResource(R.string.rename)) { renameFor = row })
                // Due date: set to tomorrow, or clear it.
                add(MenuItem(stringResource(R.string.due_tomorrow_set)) {
                    app.store.rename(currentList!!, row, newSummary = row.summary,
                        newDue = LocalDate.now().plusDays(1), clearDue = false)
                })
                // Passing clearDue true with a null date removes the due date. Elsewhere a null
                // date with clearDue false keeps the current due date.
                add(MenuItem(stringResource(R.string.due_clear)) {
                    app.store.rename(currentList!!, row, newSummary = row.summary,
                        newDue = null, clearDue = true)
                })
                add(MenuItem(stringResource(R.string.delete)) { app.store.delete(currentList!!, row) })
            }
            TextMenu(title = row.summary, items = items, onDismiss = { menuFor = null })
        }

        if (pageMenu) {
            // Read during composition because toggleTheme needs the system's dark setting and the
            // menu lambda cannot call composables.
            val systemDark = isSystemInDarkTheme()
            TextMenu(
                title = null,
                items = buildList {
                    add(MenuItem(stringResource(R.string.lists)) { nav.push(Screen.Lists) })
                    add(MenuItem(stringResource(R.string.sync_now)) { app.store.syncAll() })
                    // The label names the theme the tap switches to: dark colors offer light, and
                    // light colors offer dark.
                    add(MenuItem(stringResource(if (c.isDark) R.string.theme_light else R.string.theme_dark)) {
                        app.prefs.toggleTheme(systemDark)
                    })
                    add(MenuItem(stringResource(R.string.settings)) { nav.push(Screen.Settings) })
                },
                onDismiss = { pageMenu = false },
            )
        }
    }
}

// One task line: the checkbox square marks open/done; done tasks fade to the
// dim tone.
@Composable
internal fun TaskLine(
    row: TaskRow,
    done: Boolean,
    onCheck: () -> Unit,
    onClick: () -> Unit,
    // Optional long-press; without it the line only takes taps.
    onLongClick: (() -> Unit)? = null,
) {
    val c = LocalColors.current
    // Done tasks draw both the box and the text in the dim tone, and open tasks in the foreground
    // color.
    val tone = if (done) c.dim else c.fg
    // combinedClickable is used only when a long-press handler is given; otherwise a plain tap
    // modifier is used. Neither shows a ripple.
    val tap = if (onLongClick != null) {
        Modifier.combinedClickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onClick,
            onLongClick = onLongClick,
        )
    } else {
        Modifier.noRippleClickable(onClick = onClick)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .then(tap)
            .padding(horizontal = rowPadH, vertical = rowPadV * 0.7f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The ☐/☑ button: its own tap target, so checking never opens the menu.
        T(
            text = if (done) "☑" else "☐",
            modifier = Modifier.noRippleClickable(onClick = onCheck),
            color = tone,
            textAlign = TextAlign.Start,
        )
        // A fixed 16dp gap between the box and the text.
        Box(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            // A blank summary is drawn as an ellipsis, so the line keeps visible text and a tap
            // target.
            T(
                text = row.summary.ifBlank { "…" },
                color = tone,
                maxLines = 2,
            )
            // The due date rides under the title, only while the task is open.
            val badge = dueLabel(row.due)
            // A due date is shown only on open tasks, even when a finished task still has one.
            if (badge.isNotEmpty() && !done) {
                Small(badge, maxLines = 1)
            }
        }
    }
}

// THE LISTS — the task lists the account offers; tapping one opens its menu,
// hidden ones show on request.
@Composable
fun ListsScreen(nav: Nav, app: App) {
    val cache by app.store.cache.collectAsState()
    val tick = rememberTick()
    var menuFor by remember { mutableStateOf<ListInfo?>(null) }
    var showHidden by remember { mutableStateOf(false) }

    // Back leaves this page the same way the title's back action does.
    BackHandler { nav.pop() }

    // The shown lists in stored order, hidden ones only on request.
    val shown = cache.lists.filter { !it.hidden }
    val hidden = cache.lists.filter { it.hidden }

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.lists), onBack = { nav.pop() })

            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The check mark compares against cache.currentList itself. While the task page
                // falls back to the first visible list, no row here is marked.
                for (list in shown) {
                    TextRow(
                        label = list.name,
                        sub = if (list.url == cache.currentList) "✓" else null,
                        onClick = { menuFor = list },
                    )
                }
                // The hidden section and its count appear only when at least one list is hidden.
                if (hidden.isNotEmpty()) {
                    TextRow(
                        label = stringResource(R.string.hidden_lists, hidden.size),
                        onClick = { showHidden = !showHidden },
                    )
                    if (showHidden) {
                        for (list in hidden) {
                            // Hidden lists open the same menu as shown ones, where the second item
                            // unhides them.
                            TextRow(label = list.name, onClick = { menuFor = list })
                        }
                    }
                }
            }
        }

        menuFor?.let { list ->
            TextMenu(
                title = list.name,
                items = listOf(
                    MenuItem(stringResource(R.string.open_list)) {
                        // The list is selected and the menu closed before popping, so the task
                        // page returns already showing the chosen list.
                        tick()
                        app.store.selectList(list.url)
                        menuFor = null
                        nav.pop()
                    },
                    MenuItem(stringResource(if (list.hidden) R.string.unhide else R.string.hide)) {
                        // Hiding does not close the page, and the list moves between the two
                        // sections on the next cache update.
                        app.store.setHidden(list.url, !list.hidden)
                        menuFor = null
                    },
                ),
                onDismiss = { menuFor = null },
            )
        }
    }
}

// SETTINGS — the small controls the look needs.
@Composable
fun SettingsScreen(nav: Nav, app: App) {
    val s by app.prefs.settings.collectAsState()
    val type = LocalTypo.current
    // One export object is shared by the rows below and by CredentialsExportMenu at the end of the
    // page.
    val export = rememberCredentialsExport("tasks")
    BackHandler { nav.pop() }

    Page {
        Column(Modifier.fillMaxSize()) {
        ScreenTitle(stringResource(R.string.settings), onBack = { nav.pop() })

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 8.dp),
        ) {
            // The sub line shows the username, or the account-needed prompt while the username is
            // blank.
            TextRow(
                label = stringResource(R.string.account),
                sub = if (s.username.isBlank()) stringResource(R.string.account_needed) else s.username,
                labelStyle = type.title,
                onClick = { nav.push(Screen.Account) },
            )
            // Export and import of the account.
            TasksCredentialsRows(app, export)
            Rule(extra = Modifier.padding(vertical = 8.dp))

            // Each tap moves the theme to the next enum value by declaration order, wrapping from
            // the last back to the first.
            TextRow(
                label = stringResource(R.string.setting_theme, stringResource(
                    when (s.theme) {
                        ThemeMode.DARK -> R.string.theme_dark
                        ThemeMode.LIGHT -> R.string.theme_light
                        ThemeMode.SYSTEM -> R.string.theme_system
                    },
                )),
                labelStyle = type.title,
                onClick = { app.prefs.setTheme(next(s.theme)) },
            )
            TextRow(
                label = stringResource(R.string.setting_font, stringResource(
                    when (s.font) {
                        FontChoice.SERIF -> R.string.font_serif
                        FontChoice.SANS -> R.string.font_sans
                        FontChoice.MONO -> R.string.font_mono
                    },
                )),
                labelStyle = type.title,
                onClick = { app.prefs.setFont(next(s.font)) },
            )
            TextRow(
                label = stringResource(R.string.setting_text_size, stringResource(
                    when (s.textSize) {
                        TextSize.SMALL -> R.string.size_small
                        TextSize.MEDIUM -> R.string.size_medium
                        TextSize.LARGE -> R.string.size_large
                    },
                )),
                labelStyle = type.title,
                onClick = { app.prefs.setTextSize(next(s.textSize)) },
            )
            // The label knows only left and centered, while the tap cycles through every Align
            // value in order.
            TextRow(
                label = stringResource(R.string.setting_align, stringResource(
                    if (s.align == Align.LEFT) R.string.align_left else R.string.align_center,
                )),
                labelStyle = type.title,
                onClick = { app.prefs.setAlign(next(s.align)) },
            )
            // Haptics is a plain boolean, so each tap flips it.
            TextRow(
                label = stringResource(R.string.setting_haptics, stringResource(
                    if (s.haptics) R.string.on else R.string.off,
                )),
                labelStyle = type.title,
                onClick = { app.prefs.setHaptics(!s.haptics) },
            )

            Rule(extra = Modifier.padding(vertical = 8.dp))
            // The version shown comes from the build's BuildConfig.VERSION_NAME.
            TextRow(
                label = stringResource(R.string.about, BuildConfig.VERSION_NAME),
                sub = stringResource(R.string.about_line),
                labelStyle = type.title,
                onClick = { },
            )
            TextRow(
                label = stringResource(R.string.credits),
                labelStyle = type.title,
                onClick = { },
            )
        }
        }

        // Placed outside the column, inside Page, so the export menu draws over the page content.
        CredentialsExportMenu(export)
    }
}

// Export the Tasks account and import one back. Used on the account page and
// in settings.
@Composable
fun TasksCredentialsRows(app: App, export: CredentialsExport, onSaved: (Settings) -> Unit = {}) {
    // The hint is resolved during composition, since CredentialsRows takes plain text.
    val hint = stringResource(R.string.export_credentials_hint)
    // On import, each missing key falls back to the current setting. The result is stored with
    // setAccount, a sync starts only if the trimmed copy has an account, and onSaved gets that
    // copy.
    CredentialsRows(
        section = "readers-tasks",
        export = export,
        keys = setOf("url", "username", "password"),
        hint = hint,
        current = {
            val s = app.prefs.settings.value
            mapOf("url" to s.serverUrl, "username" to s.username, "password" to s.password)
        },
        onImport = { m ->
            val cur = app.prefs.settings.value
            app.prefs.setAccount(m["url"] ?: cur.serverUrl, m["username"] ?: cur.username, m["password"] ?: cur.password)
            val s = app.prefs.settings.value
            val changed = s.copy(
                serverUrl = (m["url"] ?: cur.serverUrl).trim(),
                username = (m["username"] ?: cur.username).trim(),
                password = m["password"] ?: cur.password,
            )
            if (changed.hasAccount) app.store.syncAll()
            onSaved(changed)
        },
    )
}

/**
 * Steps to the next constant and wraps around; with three constants, ordinal 2 gives (2 + 1) % 3 =
 * 0, the first.
 */
private inline fun <reified E : Enum<E>> next(e: E): E = enumValues<E>()[(e.ordinal + 1) % enumValues<E>().size]

// THE ACCOUNT — normal login: server + username + app password.
@Composable
fun AccountScreen(nav: Nav, app: App) {
    val s by app.prefs.settings.collectAsState()
    val sync by app.store.sync.collectAsState()
    val type = LocalTypo.current
    val c = LocalColors.current

    // The fields are seeded once from settings. remember has no key, so later settings changes do
    // not overwrite what is being typed.
    var url by remember { mutableStateOf(s.serverUrl) }
    var user by remember { mutableStateOf(s.username) }
    var password by remember { mutableStateOf(s.password) }
    // submitted marks that this page started a connect or import, so a sync that is already idle
    // on arrival does not close the page.
    var submitted by remember { mutableStateOf(false) }
    val export = rememberCredentialsExport("tasks")

    BackHandler { nav.pop() }

    // Connecting finished successfully once the sync went idle with lists in hand.
    LaunchedEffect(sync, submitted) {
        // The page closes only after this page started a connect or import and a sync has gone
        // idle with at least one list in the cache. A failed sync keeps the page open with its
        // error.
        if (submitted && sync is SyncState.Idle && app.store.cache.value.lists.isNotEmpty()) nav.pop()
    }

    Page {
        Column(Modifier.fillMaxSize()) {
        ScreenTitle(stringResource(R.string.account), onBack = { nav.pop() })

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 12.dp),
        ) {
            Small(stringResource(R.string.account_help), Modifier.padding(horizontal = rowPadH), maxLines = 8)

            Small(stringResource(R.string.server), Modifier.padding(horizontal = rowPadH, vertical = 0.dp).padding(top = 20.dp))
            ReaderTextField(
                value = url,
                onChange = { url = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 6.dp),
                placeholder = "https://sync.infomaniak.com",
                imeAction = ImeAction.Next,
            )
            Rule()
            Small(stringResource(R.string.username), Modifier.padding(horizontal = rowPadH).padding(top = 14.dp))
            ReaderTextField(
                value = user,
                onChange = { user = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 6.dp),
                placeholder = "AB12345",
                imeAction = ImeAction.Next,
            )
            Rule()
            Small(stringResource(R.string.app_password), Modifier.padding(horizontal = rowPadH).padding(top = 14.dp))
            ReaderTextField(
                value = password,
                onChange = { password = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 6.dp),
                placeholder = "••••••••",
                imeAction = ImeAction.Done,
                secret = true,
            )
            Rule()

            // The row is enabled only when all three fields have non-blank text.
            TextRow(
                label = stringResource(R.string.connect),
                enabled = url.isNotBlank() && user.isNotBlank() && password.isNotBlank(),
                labelStyle = type.title,
                onClick = {
                    if (url.isNotBlank() && user.isNotBlank()) {
                        // The account is saved before syncAll runs, so the sync uses the new
                        // login, and submitted is set first so the pop effect can react.
                        app.prefs.setAccount(url, user, password)
                        submitted = true
                        app.store.syncAll()
                    }
                },
            )

            // Running and Error states are shown under the connect row, and Idle shows nothing
            // here.
            when (sync) {
                is SyncState.Running -> Small(stringResource(R.string.connecting), Modifier.padding(rowPadH))
                is SyncState.Error -> Small(syncErrorText(sync as SyncState.Error), Modifier.padding(rowPadH), color = c.fg, maxLines = 4)
                else -> {}
            }

            // No typing at all: import the account instead.
            Rule(extra = Modifier.padding(vertical = 8.dp))
            // After an import, the imported values fill the fields and submitted is set, so a
            // successful sync closes the page as it does after connect.
            TasksCredentialsRows(app, export) { m ->
                url = m.serverUrl; user = m.username; password = m.password
                submitted = true
            }
        }
        }
        // Placed outside the column, so the export menu draws over the account form.
        CredentialsExportMenu(export)
    }
}
