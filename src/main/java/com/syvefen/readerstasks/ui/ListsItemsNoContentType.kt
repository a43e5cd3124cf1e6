package com.syvefen.readerstasks.ui

// Default content type: none for every item.
internal object ListsItemsNoContentType : Function1<Any?, Nothing?> {
  /**
   * A null content type makes all items compatible for reuse.
   */
  override fun invoke(item: Any?): Nothing? = null
}
