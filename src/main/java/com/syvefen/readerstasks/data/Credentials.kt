package com.syvefen.readerstasks.data

import org.json.JSONObject

/**
 * The credentials file: JSON that names its format and holds one object of string values for
 * each app section, e.g. {"format":"readers-credentials","readers-tasks":{"url":…}}.
 */
object Credentials {
    private const val FORMAT = "readers-credentials"

    class NotCredentials : Exception()
    class NothingFor : Exception()

    fun fileName(shortName: String) = "readers-$shortName-credentials.json"

    fun build(section: String, values: Map<String, String>): ByteArray =
        JSONObject().put("format", FORMAT).put(section, JSONObject(values)).toString(2).toByteArray()

    /** The values of [section] that are among [keys]; throws when the file is not credentials or has none. */
    fun read(text: String, section: String, keys: Set<String>): Map<String, String> {
        val o = runCatching { JSONObject(text) }.getOrNull()
        if (o?.optString("format") != FORMAT) throw NotCredentials()
        val s = o.optJSONObject(section) ?: throw NothingFor()
        return keys.filter { s.optString(it).isNotEmpty() }.associateWith { s.getString(it) }.ifEmpty { throw NothingFor() }
    }
}
