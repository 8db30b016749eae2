/*
 * Keeps taps on OCR items consistent. Shot coordinates become screen coordinates through a
 * scale-and-offset map, and a repeated tap on the same item may switch to the unmapped point.
 * lastMap is the only shared state, written by Ocr for display shots, hence volatile.
 */
package com.bralavan.screenreader.service

import kotlin.math.abs

/**
 * The baseline the later OCR fixes layer over. Pure (no Android calls).
 *
 *   Burst     — drops the copy of a gesture the system delivers twice in a row.
 *   WinMap    — maps window-shot pixels to screen pixels (window offset and scale).
 *   Item      — one recognised text (or button) with its box.
 *   tapPoint  — the point to tap for an item; a repeated tap on the same item tries the
 *               unmapped window point in case the map was wrong.
 *   sameItem  — whether a tap lands on the item tapped just before.
 */
object OcrBasics {
    const val BURST_MS = 120L
    const val SAME_PX = 48f
    /**
     * These bound sameItem to 48 px on each axis and 0..4000 ms; a negative last coordinate means
     * there was no earlier tap.
     */
    const val SAME_MS = 4000L

    /** Accepts a gesture unless it follows the previously accepted one within BURST_MS. */
    class Burst {
        private var last = 0L
        @Synchronized fun accept(now: Long): Boolean {
            // The last time moves only on an accepted gesture. Example: with 1000 accepted, 1100
            // is dropped and 1130 is accepted. A time earlier than the last is accepted.
            if (last != 0L && now - last in 0 until BURST_MS) return false
            last = now
            return true
        }
    }

    /** Screen = shot * scale + offset. */
    class WinMap(val dx: Int, val dy: Int, val sx: Double, val sy: Double) {
        val identity get() = dx == 0 && dy == 0 && sx == 1.0 && sy == 1.0
        fun x(shotX: Float) = (shotX * sx + dx).toFloat()
        fun y(shotY: Float) = (shotY * sy + dy).toFloat()
        companion object { @JvmField val NONE = WinMap(0, 0, 1.0, 1.0) }
    }

    /** The map of a shot of [shotW]x[shotH] pixels taken of the window at the given screen bounds. */
    fun winMap(left: Int, top: Int, right: Int, bottom: Int, shotW: Int, shotH: Int): WinMap {
        if (shotW <= 0 || shotH <= 0 || right <= left || bottom <= top) return WinMap.NONE
        // Example: window 0,100,540,1300 shot at 1080x2400 gives scale 0.5 each way and offset
        // (0,100), so shot point (200,400) maps to (100,300). Empty bounds or an empty shot give
        // the identity map.
        return WinMap(left, top, (right - left).toDouble() / shotW, (bottom - top).toDouble() / shotH)
    }

    /** The map of the last shot recognised; taps on its items go through it. */
    @Volatile @JvmField var lastMap: WinMap = WinMap.NONE

    class TapPt(val x: Float, val y: Float, val raw: Boolean)

    class Item(
        val b: IntArray,
        val text: String,
        val conf: Int,
        val button: Boolean,
        val click: Boolean = false,
        val node: Int = -1,
    ) {
        override fun toString() = "Item(b=${b.contentToString()}, text=$text, conf=$conf, button=$button)"
    }

    /**
     * The point for tap number [n] (0 first) of an item at screen point ([x], [y]). With [alt], every
     * second tap of a non-identity map goes to the point the shot had before mapping.
     */
    fun tapPoint(n: Int, x: Float, y: Float, map: WinMap, alt: Boolean): TapPt {
        if (!alt || n % 2 == 0 || map.identity || map.sx == 0.0 || map.sy == 0.0) return TapPt(x, y, false)
        // Applies the inverse of the map: with the map above, (100,300) goes back to (200,400).
        // Even tap numbers and zero scales keep the given point.
        return TapPt(((x - map.dx) / map.sx).toFloat(), ((y - map.dy) / map.sy).toFloat(), true)
    }

    /** True when a tap at ([x], [y]) is on the item tapped [sinceMs] ago at ([lastX], [lastY]). */
    fun sameItem(x: Float, y: Float, lastX: Float, lastY: Float, sinceMs: Long): Boolean =
        lastX >= 0f && lastY >= 0f && sinceMs in 0..SAME_MS && abs(x - lastX) <= SAME_PX && abs(y - lastY) <= SAME_PX
}
