/*
 * Holds one remote task's href, optional etag and raw ics text.
 */
package com.syvefen.readerstasks.caldav

data class RemoteTask(
    val href: String,
    val etag: String?,
    val ics: String,
) {
    override fun toString(): String = "RemoteTask(href=$href, etag=$etag$ics)"
}
