/*
 * Talks to a CalDAV server through blocking HTTP calls with Basic authentication, using one OkHttp
 * client shared by every instance. taskLists runs three PROPFINDs, from the server to the
 * principal, to the calendar home, then to its children, and keeps the calendars that accept
 * VTODO. tasks reads a list with a REPORT, and put and delete write single resources. Every
 * request passes through call, which returns only successful responses and turns any other status
 * into a CalDavException.
 */
package com.syvefen.readerstasks.caldav

import com.syvefen.readerstasks.data.ListInfo
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.w3c.dom.Element
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory

/**
 * A small CalDAV client: finds the account's task lists (calendars that hold VTODOs), reads their
 * tasks and writes them back. Every failure is a [CalDavException] with its reason.
 */
class CalDavClient(private val server: String, user: String, password: String) {
    /**
     * The Basic header is built once and sent with every request.
     */
    private val auth = Credentials.basic(user, password)

    /**
     * Returns the response still open, so the caller must close it, which is always done here with
     * use. Network errors from execute pass through as IOException, not as CalDavException.
     */
    private fun call(
        method: String, url: String, body: String? = null, vararg headers: Pair<String, String>,
        type: String = "application/xml; charset=utf-8",
    ): Response {
        val req = Request.Builder().url(url).header("Authorization", auth)
            .method(method, body?.toRequestBody(type.toMediaType()))
        headers.forEach { req.header(it.first, it.second) }
        val res = http.newCall(req.build()).execute()
        if (res.isSuccessful) return res
        res.close()
        val what = "$method ${res.code} ${res.message}".trim()
        throw CalDavException(what, when (res.code) {
            401, 403 -> CalDavException.Reason.WRONG_LOGIN
            405, 501 -> CalDavException.Reason.METHOD_UNSUPPORTED
            else -> CalDavException.Reason.OTHER
        })
    }

    /** The <response> elements of a multistatus answer. */
    private fun multistatus(method: String, url: String, depth: Int, body: String): List<Element> {
        // Depth 0 asks about the resource itself, and 1 also asks about its direct children. The
        // whole body is read as text before use closes the response.
        val text = call(method, url, body, "Depth" to depth.toString()).use { it.body!!.string() }
        // Namespace awareness lets getElementsByTagNameNS match DAV: and CalDAV elements whatever
        // prefix the server uses.
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(text.byteInputStream())
        return doc.documentElement.all(DAV, "response")
    }

    private fun Element.all(ns: String, name: String): List<Element> =
        getElementsByTagNameNS(ns, name).let { l -> (0 until l.length).map { l.item(it) as Element } }

    private fun Element.text(ns: String, name: String) = all(ns, name).firstOrNull()?.textContent?.trim()

    private fun propfind(url: String, depth: Int, props: String) = multistatus("PROPFIND", url, depth,
        "<d:propfind xmlns:d=\"$DAV\" xmlns:c=\"$CALDAV\"><d:prop>$props</d:prop></d:propfind>")

    private fun resolve(base: String, href: String) = base.toHttpUrl().resolve(href).toString()

    /** The href inside property [prop] of [url], resolved, or null when the server has none. */
    private fun hrefOf(url: String, prop: String, ns: String): String? =
        propfind(url, 0, "<${if (ns == DAV) "d" else "c"}:$prop/>").firstNotNullOfOrNull { r ->
            r.all(ns, prop).firstOrNull()?.text(DAV, "href")?.let { resolve(url, it) }
        }

    /** current-user-principal → calendar-home-set → the calendars that support VTODO. */
    fun taskLists(): List<ListInfo> {
        // A server that reports no principal or home is treated as that resource itself, so a URL
        // that points straight at the calendar home also works.
        val principal = hrefOf(server, "current-user-principal", DAV) ?: server
        val home = hrefOf(principal, "calendar-home-set", CALDAV) ?: principal
        // Depth 1 also returns the home itself, which passes the filter only if it is a calendar
        // that lists VTODO.
        val lists = propfind(home, 1, "<d:displayname/><d:resourcetype/><c:supported-calendar-component-set/>")
            .filter { r ->
                r.all(CALDAV, "calendar").isNotEmpty() &&
                    r.all(CALDAV, "comp").any { it.getAttribute("name").equals("VTODO", true) }
            }
            .map { r ->
                val url = resolve(home, r.text(DAV, "href")!!)
                // With no display name, the last path segment is used: .../calendars/me/chores/
                // becomes chores.
                ListInfo(url, r.text(DAV, "displayname").orEmpty().ifBlank { url.trimEnd('/').substringAfterLast('/') })
            }
        if (lists.isEmpty()) throw CalDavException("no task list at $home", CalDavException.Reason.NO_TASK_LIST)
        return lists
    }

    fun tasks(listUrl: String): List<RemoteTask> = multistatus("REPORT", listUrl, 1,
        "<c:calendar-query xmlns:d=\"$DAV\" xmlns:c=\"$CALDAV\"><d:prop><d:getetag/><c:calendar-data/></d:prop>" +
            "<c:filter><c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VTODO\"/></c:comp-filter></c:filter></c:calendar-query>",
    ).mapNotNull { r ->
        val ics = r.text(CALDAV, "calendar-data") ?: return@mapNotNull null
        RemoteTask(resolve(listUrl, r.text(DAV, "href")!!), r.text(DAV, "getetag"), ics)
    }

    /** Writes a task: over [etag] when it has one, else only where nothing is yet. Returns the new etag. */
    fun put(href: String, ics: String, etag: String?): String? {
        // New tasks send If-None-Match * so they never overwrite an existing resource. Updates
        // send If-Match, so a task changed on the server since its etag was read is refused (412),
        // which ends as a CalDavException with reason OTHER.
        val cond = if (etag != null) "If-Match" to etag else "If-None-Match" to "*"
        // Null when the server sends no ETag header.
        return call("PUT", href, ics, cond, type = "text/calendar; charset=utf-8").use { it.header("ETag") }
    }

    /**
     * Without an etag the delete is unconditional.
     */
    fun delete(href: String, etag: String?) =
        call("DELETE", href, null, *listOfNotNull(etag?.let { "If-Match" to it }).toTypedArray()).close()

    companion object {
        const val DAV = "DAV:"
        const val CALDAV = "urn:ietf:params:xml:ns:caldav"

        // One client for the whole app: building one loads the system's trust store.
        private val http by lazy { OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build() }
    }
}
