/*
 * Renders one row of the lists screen as a full-width box. A tap makes the list current and a long
 * press opens its menu. The row shows the list name, a selected mark for the current list and the
 * list's open task count.
 */
package com.syvefen.readerstasks.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.syvefen.readerstasks.App
import com.syvefen.readerstasks.data.Cache
import com.syvefen.readerstasks.data.ListInfo

@OptIn(ExperimentalFoundationApi::class)
internal class ListsItemContent(
  private val items: List<ListInfo>,
  private val tick: () -> Unit,
  private val app: App,
  private val nav: Nav,
  private val menuFor: MutableState<ListInfo?>,
  private val cache: State<Cache>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val info = items[i]

    val interactionSource = remember { MutableInteractionSource() }

    // Remembered with the values they capture as keys, so recompositions reuse the same action
    // objects until the row's list or dependencies change.
    val onLongClick = remember(tick, info) { ListsScreenOpenMenuAction(tick, info, menuFor) }
    val onClick = remember(app, info, nav) { ListsScreenOpenListAction(app, info, nav) }

    // Indication is null, so presses show no visual feedback.
    Box(
        modifier = Modifier.fillMaxWidth()
            .combinedClickable(interactionSource, indication = null,
                onLongClick = onLongClick, onClick = onClick), contentAlignment = Alignment.TopStart
    ) {
      // Selected when this list's url equals the cached current list. The count is read from the
      // store again on each recomposition.
      TextRow(
          label = info.name,
          selected = info.url == cache.value.currentList,
          extraRight = app.store.openTasks(info.url).size.toString())
    }
  }
}
