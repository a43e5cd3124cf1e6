package com.syvefen.readerstasks.ui

// Maps an item index to the key of the item at that index.
internal class ListsItemsKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) :
  Function1<Int, Any> {
    /**
     * index must be valid; the returned keys must be unique.
     */
    override fun invoke(index: Int) = key(items[index])
}
