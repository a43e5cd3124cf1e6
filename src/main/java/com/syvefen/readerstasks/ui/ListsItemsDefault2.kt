package com.syvefen.readerstasks.ui

// Maps an item index to the key of the item at that index.
internal class ListsItemsDefault2(private val key: (Any?) -> Any, private val items: List<Any?>) :
  Function1<Int, Any> {
    /**
     * p1 must be a valid index; the returned keys must be unique.
     */
    override fun invoke(p1: Int) = key(items[p1])
}
