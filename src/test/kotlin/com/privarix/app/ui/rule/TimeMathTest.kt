/*
 * Checks TimeMath's parsing and formatting of clock times and its minute-in-range test, including
 * a range that wraps past midnight; malformed input gives null.
 */
package com.privarix.app.ui.rule

import com.privarix.app.engine.TimeMath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TimeMathTest {

    @Test
    fun parsesAndFormatsHm() {
        assertEquals(7 * 60 + 5, TimeMath.parseHm("7:05"))
        assertEquals("07:05", TimeMath.formatHm(TimeMath.parseHm("07:05")!!))
        assertNull(TimeMath.parseHm("24:00"))
        // A one-digit hour passes, but minutes need two digits and hour 24 is rejected.
        assertNull(TimeMath.parseHm("12:5"))
        assertNull(TimeMath.parseHm("noon"))
    }

    @Test
    fun rangeAcrossMidnightHoldsLateAndEarlyMinutes() {
        assertEquals(true, TimeMath.inRange(23 * 60, "22:00-06:00"))
        assertEquals(true, TimeMath.inRange(5 * 60 + 59, "22:00-06:00"))
        // The end is excluded: 06:00 falls outside 22:00-06:00, while 05:59 is inside.
        assertEquals(false, TimeMath.inRange(6 * 60, "22:00-06:00"))
        assertEquals(false, TimeMath.inRange(12 * 60, "22:00-06:00"))
        assertEquals(true, TimeMath.inRange(12 * 60, "05:00-23:00"))
        assertNull(TimeMath.inRange(0, "05:00"))
    }
}
