package com.syvefen.readerstasks.caldav

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Reads and edits the VTODO inside an iCalendar text (RFC 5545): escaping, folding, due dates. */
object Ics {
    private val DATE = DateTimeFormatter.BASIC_ISO_DATE

    fun escape(s: String) = s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n")

    fun unescape(s: String) = Regex("\\\\(.)").replace(s) { if (it.groupValues[1] in listOf("n", "N")) "\n" else it.groupValues[1] }

    /** Splits a line longer than 75 octets into continuation lines that start with a space. */
    fun fold(line: String): String {
        val out = StringBuilder()
        var octets = 0
        for (cp in line.codePoints()) {
            val ch = String(Character.toChars(cp))
            val n = ch.toByteArray().size
            if (octets + n > 75) { out.append("\r\n "); octets = 1 }
            out.append(ch); octets += n
        }
        return out.toString()
    }

    private fun lines(ics: String) = ics.replace(Regex("\r?\n[ \t]"), "").split(Regex("\r?\n")).filter { it.isNotEmpty() }

    private fun name(line: String) = line.substringBefore(':').substringBefore(';').uppercase()

    /** The VTODO's own lines (not those of a nested VALARM), with their index in [lines]. */
    private fun todo(lines: List<String>): List<Int> {
        var depth = 0
        return lines.indices.filter { i ->
            val l = lines[i].uppercase()
            if (l.startsWith("BEGIN:")) depth += if (depth > 0 || l == "BEGIN:VTODO") 1 else 0
            val own = depth == 1 && !l.startsWith("BEGIN:")
            if (l.startsWith("END:") && depth > 0) depth--
            own && !l.startsWith("END:")
        }
    }

    /** The raw value of the VTODO's property [prop], or null. */
    fun value(ics: String, prop: String): String? {
        val ls = lines(ics)
        return todo(ls).map { ls[it] }.firstOrNull { name(it) == prop }?.substringAfter(':')
    }

    fun text(ics: String, prop: String) = value(ics, prop)?.let { unescape(it) }

    fun due(ics: String): LocalDate? = value(ics, "DUE")?.take(8)?.let { runCatching { LocalDate.parse(it, DATE) }.getOrNull() }

    fun completed(ics: String) = value(ics, "STATUS")?.let { it.uppercase() == "COMPLETED" } ?: (value(ics, "COMPLETED") != null)

    private fun stamp() = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"))

    /** Replaces the VTODO's properties named in [changes] by the given whole lines; a null drops it. */
    fun edit(ics: String, changes: Map<String, String?>): String {
        val ls = lines(ics).toMutableList()
        val own = todo(ls)
        val end = ls.indexOfFirst { it.uppercase() == "END:VTODO" }
        ls.addAll(end, changes.values.filterNotNull())
        own.reversed().filter { name(ls[it]) in changes.keys }.forEach { ls.removeAt(it) }
        return ls.joinToString("") { fold(it) + "\r\n" }
    }

    fun summary(s: String) = "SUMMARY:" + escape(s)

    fun dueLine(d: LocalDate?) = d?.let { "DUE;VALUE=DATE:" + it.format(DATE) }

    fun setCompleted(ics: String, done: Boolean) = edit(ics, mapOf(
        "STATUS" to "STATUS:" + if (done) "COMPLETED" else "NEEDS-ACTION",
        "COMPLETED" to if (done) "COMPLETED:" + stamp() else null,
        "PERCENT-COMPLETE" to null,
    ))

    fun newTodo(uid: String, summary: String) = edit(
        "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Readers Tasks//EN\r\nBEGIN:VTODO\r\nEND:VTODO\r\nEND:VCALENDAR\r\n",
        mapOf("UID" to "UID:$uid", "DTSTAMP" to "DTSTAMP:" + stamp(), "SUMMARY" to summary(summary), "STATUS" to "STATUS:NEEDS-ACTION"),
    )
}
