package com.syvefen.readerstasks.ui

// Default content type: none for every item.
internal object ListsItemsDefault5 : Function1<Any?, Nothing?> {
  /**
   * Null means every item shares one reusable content type.
   */
  override fun invoke(p1: Any?): Nothing? = null
}
