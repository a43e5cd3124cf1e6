package com.syvefen.readerstasks.ui

// Default content type: none for every item.
internal object ListsItemsDefault1 : Function1<Any?, Nothing?> {
  /**
   * A null content type makes all items compatible for reuse.
   */
  override fun invoke(p1: Any?): Nothing? = null
}
