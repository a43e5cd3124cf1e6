package com.syvefen.readerstasks.ui

// Maps an item index to the content type of the item at that index.
internal class HiddenListsItemsContentTypeAt(private val contentType: (Any?) -> Any?, private val items:
    List<Any?>) : Function1<Int, Any?> {
  /**
   * The contentType lambda receives the item, not its index.
   */
  override fun invoke(index: Int) = contentType(items[index])
}
