/*
 * Converts clock times to and from minutes since midnight and tests a minute against a from-to
 * range.
 */
package com.privarix.app.engine

import java.util.Calendar
import java.util.TimeZone

/** "HH:mm" times as minutes of the day, and "HH:mm-HH:mm" ranges (a range may cross midnight). */
object TimeMath {
    private val HM = Regex("^\\s*(\\d{1,2}):(\\d{2})\\s*$")

    fun parseHm(s: String?): Int? {
        val m = HM.matchEntire(s ?: return null) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        if (h !in 0..23 || min !in 0..59) return null
        return h * 60 + min
    }

    /**
     * Expects 0..1439; 75 gives "01:15".
     */
    fun formatHm(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)

    fun minuteOfDay(nowMs: Long, tz: TimeZone): Int {
        val c = Calendar.getInstance(tz).apply { timeInMillis = nowMs }
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }

    /** Whether [minute] lies in the range [range] ("from-to", end exclusive); null when unreadable. */
    fun inRange(minute: Int, range: String?): Boolean? {
        val parts = range?.split('-') ?: return null
        if (parts.size != 2) return null
        val from = parseHm(parts[0]) ?: return null
        val to = parseHm(parts[1]) ?: return null
        // A start after the end wraps past midnight: for "22:00-06:00", from 1320 > to 360, so
        // 23:00 (1380) and 05:59 match but 06:00 does not; equal ends give an empty range.
        return if (from <= to) minute in from until to else minute >= from || minute < to
    }
}
