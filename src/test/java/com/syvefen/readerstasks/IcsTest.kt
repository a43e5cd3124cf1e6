package com.syvefen.readerstasks

import com.syvefen.readerstasks.caldav.Ics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class IcsTest {
    private val alarm = "BEGIN:VCALENDAR\r\nBEGIN:VTODO\r\nUID:1\r\nSUMMARY:Old\r\nDUE:20261217T090000Z\r\n" +
        "BEGIN:VALARM\r\nSUMMARY:Alarm\r\nEND:VALARM\r\nX-KEEP:yes\r\nEND:VTODO\r\nEND:VCALENDAR\r\n"

    @Test
    fun readsAndEditsTheTodo() {
        // Comma, semicolon, backslash and newline all need escaping, and 30 repeats of a two-byte
        // and a four-byte character push the line past the fold limit.
        val title = "a, b; c\\d\nline " + "é😀".repeat(30)
        val ics = Ics.newTodo("u1", title)
        // The size is counted in UTF-8 bytes, since iCalendar folding caps lines at 75 octets and
        // not at 75 characters.
        assertTrue(ics.lines().all { it.toByteArray().size <= 75 })
        assertEquals(title, Ics.text(ics, "SUMMARY"))
        assertTrue("SUMMARY:a\\, b\\; c\\\\d\\nline" in ics)

        assertEquals(LocalDate.of(2026, 12, 17), Ics.due(alarm))
        val edited = Ics.edit(alarm, mapOf("SUMMARY" to Ics.summary("New"), "DUE" to Ics.dueLine(LocalDate.of(2027, 1, 2))))
        assertEquals("New", Ics.text(edited, "SUMMARY"))
        // The new DUE is written in date form, while the alarm's SUMMARY and the unknown X-KEEP
        // line survive the edit.
        assertTrue("DUE;VALUE=DATE:20270102" in edited && "SUMMARY:Alarm" in edited && "X-KEEP:yes" in edited)
        // dueLine(null) used as an edit value removes the DUE property, so due then reads null.
        assertNull(Ics.due(Ics.edit(edited, mapOf("DUE" to Ics.dueLine(null)))))

        val done = Ics.setCompleted(alarm, true)
        assertTrue(Ics.completed(done) && Ics.value(done, "COMPLETED") != null)
        val open = Ics.setCompleted(done, false)
        assertFalse(Ics.completed(open))
        assertNull(Ics.value(open, "COMPLETED"))
    }
}
