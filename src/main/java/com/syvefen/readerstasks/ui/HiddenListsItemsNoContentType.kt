package com.syvefen.readerstasks.ui

// Default content type: none for every item.
internal object HiddenListsItemsNoContentType : Function1<Any?, Nothing?> {
  /**
   * Null means every item shares one reusable content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
