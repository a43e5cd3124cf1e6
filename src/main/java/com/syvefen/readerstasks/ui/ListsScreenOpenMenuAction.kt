/*
 * Long-press action for a list row: it calls tick first, then sets menuFor to this list so its
 * menu appears.
 */
package com.syvefen.readerstasks.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readerstasks.data.ListInfo

internal class ListsScreenOpenMenuAction(private val tick: () -> Unit, private val info: ListInfo,
    private val menuFor: MutableState<ListInfo?>) : Function0<Unit> {
  override fun invoke() {
    tick()

    menuFor.value = info
  }
}
