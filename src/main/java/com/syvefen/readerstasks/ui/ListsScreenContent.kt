package com.syvefen.readerstasks.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.syvefen.readerstasks.App
import com.syvefen.readerstasks.R
import com.syvefen.readerstasks.data.Cache
import com.syvefen.readerstasks.data.ListInfo

/**
 * Body of the Lists screen. Each visible list gets a row that opens its tasks. Lists flagged
 * hidden sink into a trailing section behind a header whose checkbox reveals them; each
 * revealed row carries an "unhide" action.
 *
 * A row's overflow menu ([menuForState]) offers moving the list up or down and hiding it;
 * hiding is only offered while more than one list is visible.
 */
@Composable
internal fun ListsScreenContent(
    nav: Nav,
    visible: List<ListInfo>,
    tick: () -> Unit,
    app: App,
    cacheState: State<Cache>,
    hidden: List<ListInfo>,
    menuForState: MutableState<ListInfo?>,
    showHiddenState: MutableState<Boolean>,
) {
    var menuFor by menuForState
    var showHidden by showHiddenState
    val cache by cacheState

    Column(Modifier.fillMaxSize()) {
        ScreenTitle(stringResource(R.string.lists), { nav.pop() })

        // weight(1f) gives the list the height left under the title, so it scrolls instead of
        // running off the screen.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp)) {
            items(visible, key = { it.url }) { list ->
                ListRow(
                    name = list.name,
                    cache = cache,
                    onClick = {
                        tick()
                        nav.tasks(list.url)
                    },
                    onRemove = { app.store.removeList(list.url) },
                    onOpenMenu = { menuFor = list },
                )
            }
            // The header and hidden section appear only while at least one list is hidden.
            if (hidden.isNotEmpty()) {
                item {
                    HiddenHeader(hidden, showHidden) { showHidden = it }
                }
                if (showHidden) {
                    // Keys must be unique across the LazyColumn; the "h" prefix keeps a hidden
                    // row's key apart from a visible row with the same url.
                    items(hidden, key = { "h" + it.url }) { list ->
                        TextRow(list.name, null, false, stringResource(R.string.unhide)) {
                            app.store.setHidden(list.url, false)
                        }
                    }
                }
            }
        }
    }

    // The overflow menu sits outside the column, over the whole screen.
    val open = menuFor
    if (open != null) {
        // indexOf gives -1 when the selected list is not among the visible ones.
        val i = visible.indexOf(open)
        val items = buildList {
            // Move up appears only below the first row, move down only above the last; with three
            // lists the middle one (i = 1) gets both.
            if (i > 0) add(MenuItem(stringResource(R.string.move_up)) { app.store.move(open.url, -1) })
            if (i < visible.size - 1) add(MenuItem(stringResource(R.string.move_down)) { app.store.move(open.url, 1) })
            // Hiding needs more than one visible list, so this menu never hides the last visible
            // one.
            if (visible.size > 1) add(MenuItem(stringResource(R.string.hide_list)) { app.store.setHidden(open.url, true) })
        }
        // Dismissing clears menuFor, which removes the menu on the next composition.
        TextMenu(open.name, items, { menuFor = null })
    }
}

/** Header of the hidden-lists section: names the count and carries the checkbox that reveals them. */
@Composable private fun HiddenHeader(hidden: List<ListInfo>, showHidden: Boolean, onShow: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "${stringResource(R.string.show_hidden_lists)} (${hidden.size})",
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        Checkbox(checked = showHidden, onCheckedChange = { checked -> onShow(checked) })
    }
}
