package com.syvefen.readerstasks.ui

// Maps an item index to the content type of the item at that index.
internal class ListsItemsContentTypeAt(private val contentType: (Any?) -> Any?, private val items:
    List<Any?>) : Function1<Int, Any?> {
  /**
   * index must be a valid index into items.
   */
  override fun invoke(index: Int) = contentType(items[index])
}
