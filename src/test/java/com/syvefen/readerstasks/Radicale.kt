/*
 * Starts a Radicale process for a single test as a JUnit rule, and gives helpers to create
 * calendars and put tasks over HTTP. before picks a port, writes a plain-text users file, launches
 * the server and waits until the port accepts connections; after stops the process and deletes its
 * folder. Every request logs in with basic auth as the given user, using the password "secret".
 */
package com.syvefen.readerstasks

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.rules.ExternalResource
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** A Radicale server of one test's own (Debian's package), on a free port of 127.0.0.1, with users alice and bob. */
class Radicale : ExternalResource() {
    lateinit var url: String
    private lateinit var process: Process
    private val dir: File = Files.createTempDirectory("radicale").toFile()
    private val http = OkHttpClient()

    override fun before() {
        // Binds port 0 to get a free port from the system and closes the socket at once, so
        // Radicale can take that port.
        val port = ServerSocket(0).use { it.localPort }
        File(dir, "users").writeText("alice:secret\nbob:secret\n")
        // The empty config path means no config file is read; plain htpasswd, no auth delay and
        // owner_only rights keep each user's calendars to that user.
        process = ProcessBuilder("/usr/bin/python3", "-m", "radicale", "--config", "", "--server-hosts", "127.0.0.1:$port",
            "--storage-filesystem-folder", "$dir/collections", "--auth-type", "htpasswd", "--auth-htpasswd-filename", "$dir/users",
            "--auth-htpasswd-encryption", "plain", "--auth-delay", "0", "--rights-type", "owner_only")
            .redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
        url = "http://127.0.0.1:$port/"
        // Polls up to 100 times, 100 ms apart, about 10 seconds; the return leaves before as soon
        // as a connection succeeds.
        repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return; Thread.sleep(100) }
        // Reached only if the port never opened; the server log goes into the message.
        error("Radicale did not start: " + File(dir, "log").readText())
    }

    override fun after() {
        process.destroy()
        dir.deleteRecursively()
    }

    fun call(method: String, path: String, body: String? = null, user: String = "alice"): String =
        http.newCall(Request.Builder().url(url + path).header("Authorization", okhttp3.Credentials.basic(user, "secret"))
            .method(method, body?.toRequestBody()).build()).execute().use {
            // Any non-2xx answer fails the test with the method, the path and the status code.
            check(it.isSuccessful) { "$method $path: ${it.code}" }
            it.body!!.string()
        }

    /**
     * MKCALENDAR with a display name and a single allowed component type, so a calendar can be
     * made for tasks (VTODO) or for events only (VEVENT).
     */
    fun list(slug: String, name: String, user: String = "alice", comp: String = "VTODO") = call("MKCALENDAR", "$user/$slug/",
        "<c:mkcalendar xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:set><d:prop><d:displayname>$name</d:displayname>" +
            "<c:supported-calendar-component-set><c:comp name=\"$comp\"/></c:supported-calendar-component-set></d:prop></d:set></c:mkcalendar>", user)

    /** Puts a VTODO with the given extra property lines, e.g. "DUE;VALUE=DATE:20261217" or "STATUS:COMPLETED". */
    fun task(slug: String, uid: String, summary: String, vararg lines: String) = call("PUT", "alice/$slug/$uid.ics",
        (listOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//test//EN", "BEGIN:VTODO", "UID:$uid", "SUMMARY:$summary") + lines +
            listOf("END:VTODO", "END:VCALENDAR")).joinToString("\r\n", postfix = "\r\n"))
}
