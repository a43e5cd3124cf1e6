/*
 * Keeps a stack of page names and draws the page on top of it. AppNav remembers one Nav for its
 * whole life and, on each recomposition, picks the composable for nav.current. The Lists branch
 * reads the store's cache as Compose state and splits its lists into visible and hidden ones.
 * listsScreenItems then turns those two lists, plus the menu and show-hidden states, into
 * lazy-list items. Nav.tasks is the one way back that also changes the store: it selects a list
 * and drops every page above Tasks.
 */
package com.syvefen.readerstasks.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.syvefen.readerstasks.App
import com.syvefen.readerstasks.R
import com.syvefen.readerstasks.data.Cache
import com.syvefen.readerstasks.data.ListInfo

enum class Screen { Tasks, Lists, Settings, Account }

/** The page stack; the Tasks page is always at its bottom. */
class Nav(private val app: App) {
    /**
     * Backed by a snapshot state list, so push, pop and tasks recompose AppNav, which reads
     * current.
     */
    private val stack = mutableStateListOf(Screen.Tasks)
    val current get() = stack.last()

    fun push(screen: Screen) { stack.add(screen) }

    /**
     * The size check keeps the bottom entry, so current never hits an empty list; a pop on the
     * Tasks page does nothing.
     */
    fun pop() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }

    /** Selects the list and returns to the Tasks page. */
    fun tasks(url: String) {
        app.store.selectList(url)
        // Clears indices 1 up to the end and leaves only the Tasks entry; with one entry the range
        // is empty and nothing is removed.
        stack.removeRange(1, stack.size)
    }
}

@Composable
fun AppNav(app: App) {
    val nav = remember { Nav(app) }
    when (nav.current) {
        Screen.Tasks -> TasksScreen(nav, app)
        Screen.Lists -> {
            // Collecting the cache here means the page redraws whenever the store publishes a new
            // cache, such as after a sync, a hide or a move.
            val cacheState = app.store.cache.collectAsState()
            val lists = cacheState.value.lists
            // menuFor and showHidden are remembered inside this branch, so they start again as
            // null and false each time the Lists page is opened.
            val menuFor = remember { mutableStateOf<ListInfo?>(null) }
            val showHidden = remember { mutableStateOf(false) }
            BackHandler { nav.pop() }
            Page {
                ListsScreenContent(nav, lists.filter { !it.hidden }, rememberTick(), app, cacheState,
                    lists.filter { it.hidden }, menuFor, showHidden)
            }
        }
        Screen.Settings -> SettingsScreen(nav, app)
        Screen.Account -> AccountScreen(nav, app)
    }
}

// The lazy-list items of the Lists page, built by ListsScreenContentLambda.
internal fun listsScreenItems(
    lists: List<ListInfo>, hidden: List<ListInfo>, tick: () -> Unit, app: App, nav: Nav,
    menuFor: MutableState<ListInfo?>, cache: State<Cache>, showHidden: MutableState<Boolean>, scope: LazyListScope,
) {
    val row = ListsItemContent(lists, tick, app, nav, menuFor, cache)
    // The list's url is the lazy-list key, so a row keeps its state when lists are moved or
    // reordered.
    val url: (Any?) -> Any = { (it as ListInfo).url }
    scope.items(lists.size, ListsItemsKeyAt(url, lists), ListsItemsContentTypeAt(ListsItemsNoContentType, lists)) { row(this, it) }
    // With no hidden lists, neither the toggle row nor any hidden row is added.
    if (hidden.isEmpty()) return
    val toggle = ListsScreenHiddenToggleItem(hidden, showHidden)
    scope.item { toggle.invoke(this) }
    if (showHidden.value) {
        // Hidden keys get an "h" prefix so they cannot equal a visible row's url key within the
        // same lazy list.
        scope.items(hidden.size, HiddenListsItemsKeyAt({ "h" + url(it) }, hidden), HiddenListsItemsContentTypeAt(HiddenListsItemsNoContentType, hidden)) {
            TextRow(hidden[it].name, null, false, stringResource(R.string.unhide), onClick = ListsScreenUnhideAction(app, hidden[it]))
        }
    }
}
