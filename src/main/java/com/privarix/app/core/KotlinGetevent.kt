/*
 * Parses one text line of input-event output, looking for an EV_KEY record for volume up, volume
 * down or power, and packs the outcome into one Long. parse first rejects non-ASCII text. It then
 * optionally reads a bracketed seconds.microseconds timestamp into sec and usec, optionally notes
 * where a /dev/input/ device name ending in a colon sits, and scans for an EV_KEY token that tail
 * decodes. The packed value sets bit 0 and holds the key kind in bits 1-2, the down flag in bit 3,
 * the device start in bits 4-19 and the device length in bits 20-35; the companion accessors read
 * these back. sec, usec, dVal and dEnd are instance state rewritten during each call.
 */
package com.privarix.app.core

import android.view.KeyEvent

/**
 * Parses a getevent line for volume and power key events into a packed Long.
 */
class KotlinGetevent {
    var sec: Long = -1
        private set
    var usec: Long = -1
        private set

    private var dVal = 0L
    private var dEnd = 0

    /**
     * Identifier characters; tail uses this to reject an EV_KEY match that is preceded by one.
     */
    private fun word(c: kotlin.Char) = c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '_'

    private fun ws(c: Char) =
        c == ' ' || c == '\t' || c == '\n' || c == '\u000B' || c == '\u000C' || c == '\r'

    private fun skipWs(s: CharSequence, p: Int): Int {
        var q = p
        while (q < s.length && ws(s[q])) q++
        return q
    }

    private fun starts(s: CharSequence, p: Int, lit: String): Boolean {
        if (p + lit.length > s.length) return false
        for (i in lit.indices) if (s[p + i] != lit[i]) return false
        return true
    }

    private fun eq(s: CharSequence, p: Int, q: Int, lit: String): Boolean =
        q - p == lit.length && starts(s, p, lit)

    /**
     * Case folding only upper-cases ASCII lowercase in s, so lit must be uppercase, as DOWN and UP
     * are.
     */
    private fun eqIc(s: CharSequence, p: Int, q: Int, lit: String): Boolean {
        if (q - p != lit.length) return false
        return lit.indices.all { i ->
            val c = s[p + i]
            (if (c in 'a'..'z') c - ('a' - 'A') else c) == lit[i]
        }
    }

    /**
     * Reads a run of decimal digits starting at p, storing the value in dVal and the end in dEnd,
     * and returns false if there are no digits. Digits past Long.MAX_VALUE are still consumed but
     * store -1, so an oversized timestamp leaves sec at -1 while the bracket is still accepted.
     */
    private fun digits(s: CharSequence, p: Int): Boolean {
        var v = 0L
        var q = p
        var capped = true
        while (q < s.length && s[q] in '0'..'9') {
            val d = (s[q] - '0').toLong()
            if (capped) {
                // Tests whether v*10+d would exceed Long.MAX_VALUE without actually overflowing.
                if (v > (Long.MAX_VALUE - d) / 10) {
                    capped = false
                } else {
                    v = v * 10 + d
                }
            }
            q++
        }
        if (q == p) return false
        dVal = if (capped) v else -1
        dEnd = q
        return true
    }

    // -> packed result (>= 0) | NO_MATCH (no EV_KEY token at p) | -1 (key recognized, unknown value).
    private fun tail(s: CharSequence, p: Int): Long {
        if (!starts(s, p, "EV_KEY")) return NO_MATCH
        if (p > 0 && word(s[p - 1])) return NO_MATCH // a longer token ending in EV_KEY (e.g. XEV_KEY)
        // EV_KEY is six characters long, and at least one whitespace character must follow it.
        var q = p + 6
        val padded = skipWs(s, q)
        if (padded == q) return NO_MATCH
        q = padded
        val kc: Long
        when {
            // Key names are matched as prefixes, so KEY_VOLUMEUPX matches here and is then
            // rejected by the required whitespace after the key.
            starts(s, q, "KEY_VOLUMEUP") -> { kc = 0L; q += 12 }
            starts(s, q, "KEY_VOLUMEDOWN") -> { kc = 1L; q += 14 }
            starts(s, q, "KEY_POWER") -> { kc = 2L; q += 9 }
            else -> return NO_MATCH
        }
        val afterKey = q
        q = skipWs(s, q)
        if (q == afterKey || q >= s.length) return NO_MATCH // require padding ws, then a value
        val vs = q
        // The value token runs to the next whitespace. For example, KEY_POWER DOWN packs (1 shl 2)
        // or 2 = 6, while a value such as 00000002 returns -1.
        while (q < s.length && !ws(s[q])) q++
        val down = when {
            eqIc(s, vs, q, "DOWN") ||
                eq(s, vs, q, "00000001") || eq(s, vs, q, "1") -> true
            eqIc(s, vs, q, "UP") ||
                eq(s, vs, q, "00000000") || eq(s, vs, q, "0") -> false
            else -> return -1 // unknown value
        }
        return ((if (down) 1L else 0L) shl 2) or kc
    }

    // line = [sec.usec]?  ws  device:?  ws  ... EV_KEY KEY_* value
    fun parse(s: CharSequence): Long {
        // Non-ASCII input returns before sec and usec are reset, leaving the values from the
        // previous call.
        for (i in s.indices) if (s[i].code > 127) return NON_ASCII
        sec = -1
        usec = -1
        var p = 0
        // A timestamp is taken only when the full [digits.digits] form is present; otherwise p
        // stays 0 and the bracket text is passed over by the later scan.
        if (p < s.length && s[p] == '[') {
            val q = skipWs(s, p + 1)
            if (digits(s, q)) {
                val whole = dVal
                if (dEnd < s.length && s[dEnd] == '.' && digits(s, dEnd + 1)) {
                    val us = dVal
                    val e = dEnd
                    val r = skipWs(s, e)
                    if (r < s.length && s[r] == ']') {
                        sec = whole
                        usec = us
                        p = r + 1
                    }
                }
            }
        }
        p = skipWs(s, p)
        var dPos = 0
        var dLen = 0
        // The device name needs at least one character and then a colon with no whitespace in
        // between; otherwise dPos and dLen stay 0.
        if (starts(s, p, DEV)) {
            var q = p + DEV.length
            while (q < s.length && s[q] != ':' && !ws(s[q])) q++
            if (q > p + DEV.length && q < s.length && s[q] == ':') { // >=1 name char
                dPos = p
                dLen = q - p
                p = q + 1
            }
        }
        // Scan every remaining offset for an EV_KEY token.
        var k = p
        // Every offset is tried, so the first EV_KEY that tail accepts wins. A recognized key with
        // an unrecognized value stops the scan with -1.
        while (k + 1 < s.length) {
            if (s[k] == 'E' && s[k + 1] == 'V') {
                val t = tail(s, k)
                if (t != NO_MATCH) {
                    if (t < 0) return -1 // recognized, refused (unknown value)
                    // For example, power down (t=6) gives (6 shl 1) or 1 = 13, to which the device
                    // offset shifted by 4 and the device length shifted by 20 are added.
                    return (t shl 1) or 0b1L or
                        ((dPos.toLong() and 0xFFFF) shl 4) or ((dLen.toLong() and 0xFFFF) shl 20)
                }
            }
            k++
        }
        return -1
    }

    companion object {
        private const val NO_MATCH = Long.MIN_VALUE
        const val NON_ASCII = -2L

        /**
         * Kind codes 0 and 1 map to the volume keys; any other value maps to power.
         */
        fun keyCode(packed: Long): Int =
            when (packed shr 1 and 0b11) {
                0L -> KeyEvent.KEYCODE_VOLUME_UP
                1L -> KeyEvent.KEYCODE_VOLUME_DOWN
                else -> KeyEvent.KEYCODE_POWER
            }

        fun down(packed: Long) = (packed shr 3 and 1) == 1L
        fun devStart(packed: Long) = (packed shr 4 and 0xFFFF).toInt()
        fun devLen(packed: Long) = (packed shr 20 and 0xFFFF).toInt()
        private const val DEV = "/dev/input/"
    }
}
