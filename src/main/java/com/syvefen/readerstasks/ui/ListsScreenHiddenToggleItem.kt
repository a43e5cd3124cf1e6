/*
 * Draws the small-type row that shows or hides the hidden lists.
 */
package com.syvefen.readerstasks.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readerstasks.R
import com.syvefen.readerstasks.data.ListInfo

internal class ListsScreenHiddenToggleItem(private val hidden: List<ListInfo>, private val showHidden: MutableState<Boolean>) {
  @Composable
  fun invoke(scope: LazyItemScope) {
    val s = if (showHidden.value) {
      stringResource(R.string.hide_hidden_lists)
    } else {
      // When collapsed, the label takes the hidden-list count, for example 3 when three lists are
      // hidden.
      stringResource(R.string.show_hidden_lists, hidden.size)
    }

    val typo = LocalTypo.current
    // Remembered without keys; each click reads and flips the shared state, so the lambda stays
    // correct across recompositions.
    TextRow(s, labelStyle = typo.small, onClick = remember { {
      showHidden.value = !showHidden.value
    } })
  }
}
