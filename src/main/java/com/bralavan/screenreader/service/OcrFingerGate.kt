/*
 * Holds the pure rules of the finger gate and the shot size it relies on. Ocr writes the
 * shot-origin flag and size when it reads a display shot. toGesture scales a frame point to
 * display coordinates, and the junk tests judge low-confidence reads by rank and token shape.
 * Rescan holds the delays and due tests for repeat passes.
 */
package com.bralavan.screenreader.service

/**
 * Pure helpers of the finger-position gate — the channel key per corridor position,
 * the junk test, and the frame-to-gesture coordinate math. The service only wires booleans in.
 */
object OcrFingerGate {
    @Volatile var legacy = false

    /**
     * Set to false by Ocr for display shots, with shotW and shotH set to the bitmap size.
     */
    @Volatile var shotFromWindow = false

    @Volatile var shotH = 0

    @Volatile var shotW = 0

    /**
     * posKeys below takes row and col from 0 to 2 as list indexes; row 1 with col 1 gives the
     * single centre key instead of two.
     */
    fun colKey(c: String): String = "ocr99_$c"

    /** Low-confidence read outside a text zone or portrait layout: junk below 50, or below 70 when gibberish. */
    fun isJunk(text: String, altRank: Int, textZone: Boolean, mostlyPortrait: Boolean): Boolean {
        // Example: rank 60 with text a bc def is junk, while the same text at 75 is kept. Inside a
        // text zone or a portrait layout nothing is junk.
        if (textZone || mostlyPortrait) return false
        if (altRank < 50) return true
        return altRank < 70 && gibberish(text)
    }

    /** Mostly one- or two-char tokens (≥3 tokens), or short text mixing Arabic and Latin letters. */
    fun gibberish(text: String): Boolean {
        val tokens = text.split(Regex("\\s+")).filterNot { it.isBlank() }
        // Example: "a bc def" has 2 of 3 tokens of two chars or less, 2*2 >= 3, so it is
        // gibberish.
        if (tokens.size >= 3 && tokens.count { it.length <= 2 } * 2 >= tokens.size) return true
        // The Arabic block is U+0600..U+06FF; mixed with ASCII Latin letters in under 40 chars it
        // reads as a misread.
        return text.any { it.code in 0x0600..0x06FF } && text.any { it in 'a'..'z' || it in 'A'..'Z' } && text.length < 40
    }

    /** Channel keys for a corridor position: row + column, or one centre bucket. */
    fun posKeys(row: Int, col: Int): List<String> = if (row == 1 && col == 1) listOf("ocr99_centre")
        else listOf(listOf("ocr99_top", "ocr99_mid", "ocr99_bottom")[row], listOf("ocr99_left", "ocr99_hcenter", "ocr99_right")[col])

    /** Point scaled from frame to display coordinates, with the scale used. */
    data class Pt(val x: Float, val y: Float, val sx: Float, val sy: Float)
    /**
     * Example: a 1080x2400 frame on a 1440x3200 display scales by 4/3, so x 540 becomes 720. The
     * result is clamped to 0..1439.
     */
    fun toGesture(x: Float, y: Float, frameW: Int, frameH: Int, displayW: Int, displayH: Int, sameSize: Boolean): Pt {
        // sameSize skips scaling, and a zero frame or display size leaves the scale at 1:1.
        var sx = 1f; var sy = 1f
        if (!sameSize && frameW > 0 && frameH > 0 && displayW > 0 && displayH > 0) {
            sx = displayW.toFloat() / frameW; sy = displayH.toFloat() / frameH
            // within 1 % of 1:1 is treated as the same size
            if (Math.abs(sx - 1f) <= 0.01f && Math.abs(sy - 1f) <= 0.01f) { sx = 1f; sy = 1f }
        }
        // clamp inside the display
        return Pt((x * sx).coerceIn(0f, (displayW.coerceAtLeast(1) - 1).toFloat()), (y * sy).coerceIn(0f, (displayH.coerceAtLeast(1) - 1).toFloat()), sx, sy)
    }

    /** Timing rules for re-walks after a tap and while watching. */
    object Rescan {
        const val IDLE_MS = 1500L
        const val TAP_FIRST_MS = 650L
        const val TAP_SECOND_MS = IDLE_MS

        /** The tap-armed schedule, in order; only the later pass is a probe. */
        data class Plan(val delayMs: Long, val reason: String, val probe: Boolean)
        /**
         * The second pass runs at IDLE_MS, so it lands once a quiet period could have passed.
         */
        fun afterTap(): List<Plan> = listOf(
            Plan(TAP_FIRST_MS, "tap", false),
            Plan(TAP_SECOND_MS, "tap", true)
        )

        /**
         * Example: an item watch count of 2 waits 1000 ms, and 3 or more waits 5000 ms.
         */
        const val WATCH_MS = 1000L
        const val WATCH_SLOW_MS = 5000L

        /** Slower watch interval from the third watch on. */
        fun watchEvery(itemWatchCount: Int): Long =
            if (itemWatchCount >= 3) WATCH_SLOW_MS else WATCH_MS

        fun navNeeds(windowOpen: Boolean, counted: Boolean, quiet: Boolean): Boolean =
            windowOpen && quiet && !counted

        /** Due once watching, not active, and quiet for at least IDLE_MS. */
        fun watchDue(watching: Boolean, dock: Boolean, active: Boolean, quietMs: Long): Boolean =
            watching && dock && !active && quietMs >= IDLE_MS
    }
}
