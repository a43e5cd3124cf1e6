/*
 * Wraps the lists screen content as a function object on LazyListScope. It forwards the captured
 * lists, hidden lists and shared state, plus the scope, to listsScreenItems wherever a lazy-list
 * content lambda is expected.
 */
package com.syvefen.readerstasks.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readerstasks.App
import com.syvefen.readerstasks.data.Cache
import com.syvefen.readerstasks.data.ListInfo

internal class ListsScreenContentLambda(private val lists: List<ListInfo>, private val hidden: List<ListInfo>, private val tick: () -> Unit, private val app: App, private val nav: Nav, private val menuFor: MutableState<ListInfo?>, private val cache: State<Cache>, private val showHidden: MutableState<Boolean>) :
  Function1<LazyListScope, Any?> {
  override fun invoke(scope: LazyListScope) = listsScreenItems(lists, hidden, tick, app, nav, menuFor, cache, showHidden, scope)
}
