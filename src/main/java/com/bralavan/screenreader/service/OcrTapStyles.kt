/*
 * Decides how and when an injected tap on a recognised item is made. order ranks the three styles
 * with the remembered one first, and strokes gives each style's timing. touchWait delays injection
 * until the user's own finger has been up for SETTLE_MS. Coalesce lets newer jobs make older ones
 * stale, and Memory keeps the working style per package as text that can be saved and loaded.
 */
package com.bralavan.screenreader.service

import java.util.concurrent.atomic.AtomicInteger

/**
 * Tap styles for OCR items. Apps differ in which injected touch they take: a short tap,
 * a slower press, or a press that moves a little. The styles are tried in order until the screen
 * changes, and the one that worked is remembered per package. Pure (no Android calls).
 */
object OcrTapStyles {
    const val SETTLE_MS = 120L
    const val HOLD_WAIT_MS = 3000L

    enum class Style(val tag: String) { TAP("tap"), SLOW("slow"), MOVE("move") }

    /** One stroke of a style: starts [start] ms into the gesture and lasts [dur] ms; moves by dx, dy. */
    class Stroke(val start: Long, val dur: Long, val dx: Float = 0f, val dy: Float = 0f)

    /** MOVE has two parts of one stroke: a small move, then a hold where it ended. */
    fun strokes(style: Style): List<Stroke> = when (style) {
        Style.TAP -> listOf(Stroke(0, 60))
        Style.SLOW -> listOf(Stroke(0, 200))
        Style.MOVE -> listOf(Stroke(0, 40, 6f, 6f), Stroke(0, 80))
    }

    /** The styles to try: the remembered one first, then the others in their usual order. */
    fun order(remembered: Style?): List<Style> =
        if (remembered == null) Style.values().toList() else listOf(remembered) + Style.values().filter { it != remembered }

    /**
     * How long to wait before injecting: 0 when the finger is up and settled, the remaining settle
     * time when it was just lifted, -1 (poll again) while a touch is down, at most HOLD_WAIT_MS
     * from [asked].
     */
    fun touchWait(now: Long, touchStartAt: Long, touchEndAt: Long, asked: Long): Long {
        // A start later than the last end means a finger is still down; once HOLD_WAIT_MS have
        // passed since asked, the wait gives up and returns 0 anyway.
        if (touchStartAt > touchEndAt) return if (now - asked >= HOLD_WAIT_MS) 0L else -1L
        // Example: a finger lifted at 1000 with now at 1050 gives 1000+120-1050 = 70 ms; at 1200
        // the result is negative and becomes 0.
        val left = touchEndAt + SETTLE_MS - now
        return if (left > 0L) left else 0L
    }

    /** Generations of a repeated job: a newer [next] makes older ones stale. */
    class Coalesce {
        private val gen = AtomicInteger()
        /**
         * A caller takes a number from next and later checks it with current; any next call in
         * between makes that check false.
         */
        fun next(): Int = gen.incrementAndGet()
        fun current(g: Int): Boolean = gen.get() == g
    }

    /** The style that worked, per package; stored as "pkg=tag" lines. */
    class Memory {
        private val map = HashMap<String, Style>()

        @Synchronized fun load(s: String) {
            // The map is cleared first, so a load replaces it entirely. Lines lacking '=' or with
            // an unknown tag are skipped, and a package that appears twice keeps its last line.
            map.clear()
            for (line in s.split('\n')) {
                val pkg = line.substringBefore('=', "")
                val style = Style.values().firstOrNull { it.tag == line.substringAfter('=', "") }
                if (pkg.isNotEmpty() && style != null) map[pkg] = style
            }
        }

        @Synchronized fun get(pkg: String): Style? = map[pkg]

        @Synchronized fun worked(pkg: String, style: Style) { map[pkg] = style }

        @Synchronized fun dump(): String = map.entries.joinToString("\n") { "${it.key}=${it.value.tag}" }
    }
}
