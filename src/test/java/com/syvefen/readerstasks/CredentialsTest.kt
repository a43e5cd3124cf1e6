/*
 * Checks that Credentials.read gives back the map that Credentials.build made, and that it refuses
 * other input with one of two error classes.
 */
package com.syvefen.readerstasks

import com.syvefen.readerstasks.data.Credentials
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CredentialsTest {
    private val keys = setOf("url", "username", "password")

    /**
     * Returns the class of whatever read throws, or null when read succeeds, so each assertion
     * compares one error class.
     */
    private fun fails(text: String) = runCatching { Credentials.read(text, "readers-tasks", keys) }.exceptionOrNull()?.javaClass

    @Test
    fun readsBackWhatItBuildsAndRefusesTheRest() {
        val file = String(Credentials.build("readers-tasks", mapOf("url" to "https://dav.example", "username" to "ann")))
        assertEquals(mapOf("url" to "https://dav.example", "username" to "ann"), Credentials.read(file, "readers-tasks", keys))
        // A JSON array is refused as not a credentials file.
        assertEquals(Credentials.NotCredentials::class.java, fails("[1, 2]"))
        // A bare object keyed by the app name, with no other top-level member, is still refused as
        // not a credentials file.
        assertEquals(Credentials.NotCredentials::class.java, fails("""{"readers-tasks":{"url":"x"}}"""))
        // A well-formed file made for another app name gives NothingFor, not NotCredentials.
        assertEquals(Credentials.NothingFor::class.java, fails(String(Credentials.build("readers-notes", mapOf("url" to "x")))))
        // A file for this app that holds none of the wanted keys also gives NothingFor.
        assertEquals(Credentials.NothingFor::class.java, fails(String(Credentials.build("readers-tasks", mapOf("colour" to "red")))))
    }
}
