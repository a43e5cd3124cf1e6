package com.syvefen.readerstasks.ui

// Maps an item index to the key of the item at that index.
internal class ListsItemsDefault6(private val key: (Any?) -> Any, private val items: List<Any?>) :
  Function1<Int, Any> {
    /**
     * Looks up the item at p1, so p1 must be in range.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
