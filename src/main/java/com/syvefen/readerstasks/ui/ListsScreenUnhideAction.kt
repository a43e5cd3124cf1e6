/*
 * Action that clears the hidden flag in the store for one list, found by its url.
 */
package com.syvefen.readerstasks.ui

import com.syvefen.readerstasks.App
import com.syvefen.readerstasks.data.ListInfo

internal class ListsScreenUnhideAction(private val app: App, private val info: ListInfo) : Function0<Unit> {
  override fun invoke() {
    app.store.setHidden(info.url, false)
  }
}
