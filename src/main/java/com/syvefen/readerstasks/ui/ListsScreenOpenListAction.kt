/*
 * Tap action for a list row: it makes that list current in the store, then pops navigation.
 */
package com.syvefen.readerstasks.ui

import com.syvefen.readerstasks.App
import com.syvefen.readerstasks.data.ListInfo

internal class ListsScreenOpenListAction(private val app: App, private val info: ListInfo, private val nav: Nav) : Function0<Unit> {
  override fun invoke() {
    app.store.setCurrentList(info.url)

    nav.pop()
  }
}
