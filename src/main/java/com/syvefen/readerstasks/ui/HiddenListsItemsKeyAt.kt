package com.syvefen.readerstasks.ui

// Maps an item index to the key of the item at that index.
internal class HiddenListsItemsKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) :
  Function1<Int, Any> {
    /**
     * Looks up the item at index, so it must be in range.
     */
    override fun invoke(index: Int) = key(items[index])
}
