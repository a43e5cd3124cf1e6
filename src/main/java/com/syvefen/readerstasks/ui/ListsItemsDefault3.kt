package com.syvefen.readerstasks.ui

// Maps an item index to the content type of the item at that index.
internal class ListsItemsDefault3(private val contentType: (Any?) -> Any?, private val items:
    List<Any?>) : Function1<Int, Any?> {
  /**
   * p1 must be a valid index into items.
   */
  override fun invoke(p1: Int) = contentType(items[p1])
}
