package com.privarix.app.engine

import java.util.Calendar
import java.util.TimeZone

/** Minutes of the day written as "HH:mm", and "HH:mm-HH:mm" ranges that may cross midnight. */
object TimeMath {

    /** "7:05" or "07:05" → 425; null for anything that is not a valid time of day. */
    fun parseHm(text: String?): Int? {
        val parts = text?.trim()?.split(':') ?: return null
        if (parts.size != 2) return null
        val h = parts[0].trim().takeIf { it.length in 1..2 }?.toIntOrNull() ?: return null
        val m = parts[1].trim().takeIf { it.length == 2 }?.toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /** 425 → "07:05"; the minute is taken within one day. */
    fun formatHm(minute: Int): String {
        val m = Math.floorMod(minute, 24 * 60)
        return "%02d:%02d".format(m / 60, m % 60)
    }

    fun minuteOfDay(now: Long, tz: TimeZone): Int {
        val c = Calendar.getInstance(tz)
        c.timeInMillis = now
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }

    /**
     * Whether [minute] lies in [range] ("HH:mm-HH:mm", start included, end excluded). A start
     * after the end runs across midnight ("22:00-06:00"); equal ends cover the whole day. Null when
     * the range cannot be read.
     */
    fun inRange(minute: Int, range: String?): Boolean? {
        val parts = range?.split('-') ?: return null
        if (parts.size != 2) return null
        val from = parseHm(parts[0]) ?: return null
        val to = parseHm(parts[1]) ?: return null
        return when {
            from == to -> true
            from < to -> minute in from until to
            else -> minute >= from || minute < to
        }
    }
}
