/*
 * Tracks one bounded pass for a single package. start arms it, touch records that the user touched
 * during it, and shouldEnd is asked with the foreground app, screen and touch state to name why it
 * should end, after which end turns it off. The other helpers read the flat box arrays and
 * U+001E-joined texts that Ocr stores for its shown items. sameWords decides when a new read
 * counts as unchanged.
 */
package com.bralavan.screenreader.service

/**
 * Pure helpers for the bounded pass — pass state, item lookup in grouped boxes,
 * item texts, word comparison and log trimming. The service only wires booleans/ids in.
 */
object OcrBoundedPass {
    const val STYLE_PASS = "pass"
    const val PASS_AFTER_UP_MS = 700L
    const val PASS_PROBE_MS = 700L
    const val PASS_MS = 4000L
    @Volatile var legacy = false

    class Pass {
        var on = false; private set
        var pkg = ""; private set
        var why = ""; private set // last trigger reason
        var startedAt = 0L; private set
        var touched = false; private set
        fun start(pkg: String, startedAt: Long, why: String): Boolean {
            // A second start while on only moves startedAt forward, so the failsafe timeout
            // restarts but pkg, why and touched stay from the first start.
            if (on) { this.startedAt = startedAt; return false } // refresh only
            on = true; this.pkg = pkg; this.startedAt = startedAt; this.why = why; touched = false; return true
        }
        /**
         * Touches before start or after end are not recorded.
         */
        fun touch() { if (on) touched = true }
        /**
         * Example with defaults: started at 1000, touched, last lift at 3000, asked at 3700 gives
         * the touch reason. With no touch, asking at 5000 gives timeout.
         */
        fun shouldEnd(now: Long, fg: String, screenOn: Boolean, touchH: Boolean, lastUp: Long, failsafeAt: Long = PASS_MS): String? {
            if (!on) return null
            return when {
                !screenOn -> "screen off"
                // "?" means the foreground app is unknown, which never ends the pass.
                fg != "?" && fg != pkg -> "left the app"
                // While a touch is held only screen-off or leaving the app can end the pass, never
                // the timeout.
                touchH -> null
                // Ends only after a touch that lifted after the pass began and then stayed up for
                // PASS_AFTER_UP_MS; a lift from before the start does not count.
                touched && lastUp > startedAt && now - lastUp >= PASS_AFTER_UP_MS -> "his touch done"
                now - startedAt >= failsafeAt -> "timeout"
                else -> null
            }
        }
        /**
         * Returns true only when this call turned the pass off.
         */
        fun end(): Boolean { if (!on) return false; on = false; return true }
    }

    /** Item under (x,y) from grouped boxes (l,t,r,b each); smallest area wins, -1 when none. */
    fun itemAt(boxes: IntArray, x: Int, y: Int, pad: Int = 0): Int {
        // Example: a point inside a 100x50 card and an 80x20 label within it picks the label,
        // whose area is smaller. pad widens every box on all sides.
        var best = -1; var bestArea = Long.MAX_VALUE; var i = 0
        // A trailing group of fewer than four ints is ignored.
        while (i + 3 < boxes.size) {
            val l = boxes[i] - pad; val t = boxes[i + 1] - pad
            val r = boxes[i + 2] + pad; val b = boxes[i + 3] + pad
            if (x in l..r && y in t..b) {
                val a = (r - l).toLong() * (b - t)
                // Strict less-than keeps the earlier box on an equal area, so the nested, smaller
                // box wins over its container.
                if (a < bestArea) { best = i / 4; bestArea = a }
            }
            i += 4
        }
        return best
    }

    /**
     * Null when the index is past the end or the text is blank after the button mark is removed.
     */
    fun itemText(texts: String, i: Int): String? =
        texts.split('\u001E').getOrNull(i)?.removePrefix("\u0001")?.trim()?.takeIf { it.isNotEmpty() }

    fun sameWords(a: String, b: String): Boolean {
        val wa = words(a); val wb = words(b)
        if (wa.isEmpty() && wb.isEmpty()) return true
        if (wa.isEmpty() || wb.isEmpty()) return false
        val inter = wa.count { it in wb }
        // Jaccard overlap of the word sets: 4 shared of 5 and 5 words gives 4/6 ≈ 0.67, not the
        // same; 4 shared of 4 and 5 gives 4/5 = 0.8, the same.
        return inter.toDouble() / (wa.size + wb.size - inter) >= 0.8
    }

    /** Trims to the limit, dropping path lines first, otherwise the oldest line. */
    fun trimKeep(lines: MutableList<String>, limit: Int) {
        // Example: limit 2 with lines a, x [path] y, b drops the path line and keeps a and b.
        while (lines.size > limit) {
            val drop = lines.indexOfFirst { " [path] " in it }
            if (drop >= 0) lines.removeAt(drop) else lines.removeAt(0)
        }
    }

    fun words(s: String): Set<String> =
        s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 2 }.toSet()
}
