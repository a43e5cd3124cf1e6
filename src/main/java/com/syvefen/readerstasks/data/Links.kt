package com.syvefen.readerstasks.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** A link inside a task's text: what it reads as, and the uri that opens it. */
data class Link(val text: String, val uri: String)

private val LINK = Regex(
    "(https?://\\S+|www\\.\\S+)|([\\w.+-]+@[\\w-]+(\\.[\\w-]+)+)|(\\+?\\d[\\d ()/-]{5,}\\d)",
)

/** Web addresses, e-mail addresses and phone numbers, in the order they stand in [text]. */
fun findLinks(text: String): List<Link> = LINK.findAll(text).map { m ->
    val t = m.value.trimEnd('.', ',', ';', ')', '!', '?')
    when {
        m.groups[1] != null -> Link(t, if (t.startsWith("www.")) "https://$t" else t)
        m.groups[2] != null -> Link(t, "mailto:$t")
        else -> Link(t, "tel:" + t.filter { it.isDigit() || it == '+' })
    }
}.toList()

/** Opens a link in the app that handles it: a browser, a mail app or the dialer; false when none can. */
fun openLink(context: Context, uri: String): Boolean {
    val action = when {
        uri.startsWith("mailto:") -> Intent.ACTION_SENDTO
        uri.startsWith("tel:") -> Intent.ACTION_DIAL
        else -> Intent.ACTION_VIEW
    }
    return try {
        context.startActivity(Intent(action, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}
