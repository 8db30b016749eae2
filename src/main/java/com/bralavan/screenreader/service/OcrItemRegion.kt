/*
 * Turns a touched item's box into a padded, clamped pixel rectangle for text recognition. halfSize
 * reads one item's half width and height from a flat array of l,t,r,b groups. region takes such
 * half sizes, a centre and the frame size, and returns l,t,r,b or null. halfSize's pair fits
 * region's halfW and halfH arguments, and neither function keeps any state.
 */
package com.bralavan.screenreader.service

/**
 * The recognition region around the last touched item — a window of the item's
 * half size plus padding, clamped. Pure; the service only wires booleans in.
 */
object OcrItemRegion {
    @Volatile var legacy = false

    const val PAD_PX = 24
    const val MIN_HALF_PX = 64 // lower bound for each half side of the region
    const val REGION_MS = 8000L

    /** Half-size of group [i] from a grouped boxes array (l,t,r,b each), null out of range. */
    fun halfSize(boxes: IntArray, i: Int): Pair<Float, Float>? {
        // Group i occupies indices 4i to 4i+3, so the last of them must exist: with 8 entries, i=1
        // reads indices 4..7 and i=2 gives null. A reversed box gives a negative half, which
        // region treats as 0.
        if (i < 0 || i * 4 + 3 >= boxes.size) return null
        val w = (boxes[i * 4 + 2] - boxes[i * 4]) / 2f
        val h = (boxes[i * 4 + 3] - boxes[i * 4 + 1]) / 2f
        return Pair(w, h)
    }

    /** The item's recognition window in frame pixels: centre ± (half size + PAD_PX), each half
     *  clamped to MIN_HALF_PX..max(MIN_HALF_PX, 45% of the frame), edges clamped to the frame.
     *  Null for unusable input or a region smaller than 8 px. */
    fun region(centerX: Float, centerY: Float, halfW: Float, halfH: Float, fullW: Int, fullH: Int): IntArray? {
        if (fullW <= 0 || fullH <= 0 || centerX.isNaN() || centerY.isNaN()) return null
        val pad = PAD_PX.toFloat()
        // Example: halfW 100 on a 1080 frame gives 124, inside 64..486; halfW 10 gives 34, raised
        // to 64.
        val hw = (halfW.coerceAtLeast(0f) + pad).coerceIn(
            MIN_HALF_PX.toFloat(), (fullW * .45f).coerceAtLeast(MIN_HALF_PX.toFloat()))
        val hh = (halfH.coerceAtLeast(0f) + pad).coerceIn(
            MIN_HALF_PX.toFloat(), (fullH * .45f).coerceAtLeast(MIN_HALF_PX.toFloat()))
        // Edges are clamped after truncation, so a centre near the border yields a smaller region,
        // possibly under 8 px.
        val l = (centerX - hw).toInt().coerceIn(0, fullW)
        val t = (centerY - hh).toInt().coerceIn(0, fullH)
        val r = (centerX + hw).toInt().coerceIn(0, fullW)
        val b = (centerY + hh).toInt().coerceIn(0, fullH)
        return if (r - l >= 8 && b - t >= 8) intArrayOf(l, t, r, b) else null
    }
}
