/*
 * Post-processes the recogniser's hits before they are shown. Ocr calls keepSome on the raw and
 * filtered hits first, then blocks on its result. blocks groups text fragments into blocks using
 * continues and sorts the output into reading order. Every fix returns its input untouched while
 * legacy is set, and intervalWait is a separate delay sum.
 */
package com.bralavan.screenreader.service

import com.bralavan.screenreader.service.OcrBasics.Item
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * OCR accuracy / robustness fixes layered over the OcrBasics baseline.
 * Pure / framework-free (no Android or Log calls).
 *
 *   legacy        — global safety valve. TRUE turns every fix below off.
 *   keepSome      — when cleaning leaves nothing but buttons, keep up to 3 of the most
 *                   confident raw hits that have >=3 letters.
 *   blocks        — merge word fragments that continue one another into one block,
 *                   then order everything by row band and left edge.
 *   continues     — whether a box reads as the next line of the block another one ends.
 *   intervalWait  — wait 60ms past whatever delay is still running, plus 150ms per step.
 */
object OcrCleanup {
    /**
     * Volatile so a flip from another thread is seen at once by every fix.
     */
    @Volatile var legacy = false

    /**
     * Integer midpoint, rounded toward zero.
     */
    private fun centerX(box: IntArray) = (box[0] + box[2]) / 2

    /**
     * Clamped to at least 1 so ratio checks and the median join gap never work with zero or
     * negative heights.
     */
    private fun boxHeight(box: IntArray): Int {
        val h = box[3] - box[1]
        return if (h < 1) 1 else h
    }

    /**
     * If cleaning left nothing but buttons, fall back to the best raw reads instead of
     * going silent. (legacy returns cleaned unchanged.)
     */
    fun keepSome(raw: List<Item>, cleaned: List<Item>): List<Item> {
        if (legacy) return cleaned
        // Also true for an empty cleaned list, so an empty result can be refilled from raw hits.
        val keepAnyway = cleaned.all { it.button }
        if (!keepAnyway) return cleaned
        val rescued = ArrayList<Item>()
        for (h in raw) {
            if (h.button) continue
            // Rescue needs confidence of at least 45 and three or more letters.
            if (h.conf < 45) continue
            var letters = 0
            for (c in h.text) if (Character.isLetter(c)) letters++
            if (letters >= 3) rescued.add(h)
        }
        // Highest confidence first, so take(3) keeps the three best.
        rescued.sortWith { o1, o2 -> compareValues(o2.conf, o1.conf) }
        // With nothing rescuable the button-only result is returned as is.
        if (rescued.isEmpty()) return cleaned
        val merged = ArrayList<Item>(rescued.take(3))
        for (h in cleaned) if (h.button) merged.add(h) // buttons stay
        // Rescued hits and buttons are returned ordered by top edge.
        return merged.sortedWith { o1, o2 -> compareValues(o1.b[1], o2.b[1]) }
    }

    // Merge non-button fragments that continue one another (see continues) into one block
    // each, then order blocks and buttons by row band and left edge. (legacy: unchanged.)
    fun blocks(items: List<Item>): List<Item> {
        // With fewer than two items there is nothing to merge or order.
        if (legacy || items.size < 2) return items

        val buttons = ArrayList<Item>()
        for (h in items) if (h.button) buttons.add(h)

        val rows = ArrayList<MutableList<Item>>()
        val sorted = ArrayList<Item>()
        for (h in items) if (!h.button) sorted.add(h)
        // Fragments are visited by top edge, so a row's last item is the one added most recently,
        // with the lowest top so far.
        for (h in sorted.sortedWith { o1, o2 -> compareValues(o1.b[1], o2.b[1]) }) {
            var pick: MutableList<Item>? = null
            var i = rows.size - 1
            // Newest rows are tried first, and a fragment joins only the first row whose last item
            // it continues.
            while (i >= 0) {
                if (continues(rows[i].last(), h)) {
                    pick = rows[i]
                    break
                }
                i--
            }
            // A fragment that continues no row starts a new one.
            if (pick != null) pick.add(h) else rows.add(ArrayList<Item>(listOf(h)))
        }

        // A multi-item block's box is the union of its parts and its text the trimmed parts joined
        // by spaces. Its confidence is the integer mean (90 and 71 give 80), click is true if any
        // part is, and its node is the first real one.
        val out = ArrayList<Item>(rows.size)
        for (row in rows) {
            out.add(
                if (row.size == 1) row[0]
                else Item(
                    intArrayOf(
                        row.minOf { it.b[0] }, row.minOf { it.b[1] },
                        row.maxOf { it.b[2] }, row.maxOf { it.b[3] }),
                    row.joinToString(" ") { it.text.trim() },
                    row.sumOf { it.conf } / row.size,
                    false,
                    row.any { it.click },
                    row.firstOrNull { it.node >= 0 }?.node ?: -1,
                )
            )
        }
        // Buttons are never merged; they join the blocks only for ordering.
        val merged = (out + buttons).toMutableList()

        run {
            val heights = ArrayList<Int>(merged.size)
            for (h in merged) heights.add(boxHeight(h.b))
            // Upper median of heights; the join gap is half of it, at least 1, e.g. heights 10,
            // 20, 30 give gap 10.
            val median = heights.sorted()[heights.size / 2]
            val joinGap = max(1, median / 2)
            // Sorts by the band of the vertical centre, then by left edge. Example: with a gap of
            // 10, centres 101 and 109 share band 10 and go by left edge, while 112 is band 11 and
            // comes after.
            merged.sortWith(compareBy({ (it.b[1] + it.b[3]) / 2 / joinGap }, { it.b[0] }))
        }
        return merged
    }

    /** True when [b] reads as the next line of the block that [last] ends. */
    fun continues(last: Item, b: Item): Boolean {
        if (last.button || b.button) return false
        // Hits tied to different nodes never join.
        if ((last.node >= 0 || b.node >= 0) && last.node != b.node) return false
        val h = boxHeight(last.b)
        val h1 = boxHeight(b.b)
        val tall = max(h, h1)
        // Heights may differ by at most a factor of 1.6, e.g. 16 and 10 pass but 17 and 10 do not.
        if (tall * 10 > min(h, h1) * 16) return false
        // Negative when b starts above the bottom of last, meaning the lines overlap vertically.
        val gap = b.b[1] - last.b[3]
        // Vertical gap must lie between minus 0.3 and plus 0.9 of the taller height.
        if (gap > tall * 9 / 10 || gap < -tall * 3 / 10) return false
        val overlap = min(last.b[2], b.b[2]) - max(last.b[0], b.b[0])
        val tol = tall * 3 / 2
        // Example: last 10,100,200,120 and b 12,125,180,145 are both 20 high. Gap 5 lies within
        // -6..18, the overlap is 168 and the left edges differ by 2, within 30, so b continues
        // last.
        val aligned = abs(last.b[0] - b.b[0]) <= tol || abs(last.b[2] - b.b[2]) <= tol ||
            abs(centerX(last.b) - centerX(b.b)) <= tol
        // Joining needs overlap plus edge or center alignment within 1.5 heights, or overlap over
        // half the narrower width.
        return overlap > 0 && aligned ||
            overlap > min(last.b[2] - last.b[0], b.b[2] - b.b[0]) / 2
    }

    /**
     * Example: 40ms left, index 2 gives 300 + 40 + 60 = 400ms; a past due adds nothing beyond 60.
     */
    fun intervalWait(now: Long, due: Long, index: Int): Long =
        index * 150L + (max(due - now, 0L) + 60L)
}
