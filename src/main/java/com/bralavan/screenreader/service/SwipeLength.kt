package com.bralavan.screenreader.service

import kotlin.math.hypot

/** Pure swipe math. */
object SwipeLength {
    const val MIN_PCT = 22
    const val DEFAULT_LIMIT_MM = 32
    // Short-vs-long threshold: an absolute floor (mm) plus a minimum share of
    // the screen (MIN_PCT).
    const val FLOOR_MM = 32f

    /**
     * Long only when the distance reaches the larger of floorMm and FLOOR_MM, so a caller can
     * raise the floor but never lower it, and the swipe covers at least MIN_PCT percent.
     */
    fun isLongMm(dmm: Float, floorMm: Float = FLOOR_MM, pct: Int = 100) =
        dmm >= maxOf(floorMm, FLOOR_MM) && pct >= MIN_PCT
    /**
     * Calibration from one session's swipe distances (mm): settle midway
     * between the average normal and the average long swipe; null when the
     * two groups are not cleanly separable.
     */
    fun calibrate(normals: List<Float>, longs: List<Float>): Int? {
        if (normals.isEmpty() || longs.isEmpty()) return null
        val avgNormal = normals.average().toFloat(); val avgLong = longs.average().toFloat()
        if (avgLong - avgNormal < 8f) return null // averages too close
        if (normals.max() >= longs.min()) return null // overlap
        // Midpoint example: averages 20 and 40 give 30, which is then lifted to 34; results always
        // fall in 34..100.
        return ((avgNormal + avgLong) / 2f).toInt().coerceIn(34, 100)
    }

    /** Flick-vs-long decision: long at or beyond [r], short below r - 15 (at least 5), else the nearer bound. */
    fun isLong(dpx: Int, r: Int): Boolean {
        // Example: r = 40 gives flick 25; 30 is nearer 25 than 40, so short. With r = 12 the flick
        // bound stays at 5.
        val flick = (r - 15).coerceAtLeast(5)
        return when {
            dpx >= r -> true
            dpx <  flick -> false
            else -> (r - dpx) < (dpx - flick)
        }
    }

    // Per direction: primary axis direction and the optional second leg's direction.
    private val DIRS = arrayOf(
        intArrayOf(0, 0), intArrayOf(1, 0), intArrayOf(2, 0), intArrayOf(3, 0),
        intArrayOf(4, 0), intArrayOf(3, 4), intArrayOf(4, 3), intArrayOf(1, 2),
        intArrayOf(2, 1), intArrayOf(3, 1), intArrayOf(3, 2), intArrayOf(4, 1),
        intArrayOf(4, 2), intArrayOf(1, 3), intArrayOf(1, 4), intArrayOf(2, 3),
        intArrayOf(2, 4))
    private val Int.vert get() = this == 1 || this == 2
    private fun axOf(dir: Int, xs: FloatArray, ys: FloatArray, i: Int) =
        if (dir.vert) ys[i] else xs[i]
    private fun dimOf(dir: Int, w: Float, h: Float) = (if (dir.vert) h else w).coerceAtLeast(1f)
    private fun segMm(xs: FloatArray, wm: Float, ys: FloatArray, hm: Float, a: Int, b: Int) =
        hypot((xs[b] - xs[a]) * wm, (ys[b] - ys[a]) * hm)

    fun mm(dir: Int, xs: FloatArray, ys: FloatArray, w: Float, h: Float): Float {
        // Unknown directions, single points and mismatched arrays yield 0 rather than throwing.
        if (dir !in 1..16 || xs.size < 2 || xs.size != ys.size) return 0f
        // w and h are treated as pixels per inch, so wm and hm convert a pixel delta into
        // millimetres; the floor of 1 avoids division by zero.
        val wm = 25.4f / w.coerceAtLeast(1f); val hm = 25.4f / h.coerceAtLeast(1f)
        val last = xs.size - 1
        if (dir <= 4) return segMm(xs, wm, ys, hm, 0, last) // straight: chord
        // For two-leg shapes the turn is taken as the sample farthest from the start, and the
        // longer leg is reported.
        var far = 0; var farD = 0f; for (i in xs.indices) { // L/S/Z: turn pt
            val d = segMm(xs, wm, ys, hm, 0, i); if (d > farD) { farD = d; far = i }
        }
        return maxOf(segMm(xs, wm, ys, hm, 0, far), segMm(xs, wm, ys, hm, far, last))
    }

    fun percent(dir: Int, xs: FloatArray, ys: FloatArray, w: Float, h: Float): Int {
        if (dir !in 1..16 || xs.isEmpty() || xs.size != ys.size) return 0
        // DIRS rows pair the primary direction with the optional second leg; index 0 is an unused
        // placeholder row.
        val secDir = DIRS[dir][0]; val otherDir = DIRS[dir][1]
        val sign = if (secDir == 2 || secDir == 4) 1f else -1f
        fun reach(i: Int) = (axOf(secDir, xs, ys, i) - axOf(secDir, xs, ys, 0)) * sign
        // The end of the primary leg is the sample reaching farthest along that direction; ties
        // keep the earlier index.
        var endIdx = 0; for (i in xs.indices) if (reach(i) > reach(endIdx)) endIdx = i
        val secFrac = kotlin.math.abs(axOf(secDir, xs, ys, endIdx) - axOf(secDir, xs, ys, 0)) /
                      dimOf(secDir, w, h)
        val otherFrac = if (otherDir == 0) 0f
            else kotlin.math.abs(axOf(otherDir, xs, ys, xs.size - 1) - axOf(otherDir, xs, ys, endIdx)) /
                 dimOf(otherDir, w, h)
        // Example: a primary reach of 0.3 of the screen and a second leg of 0.1 give 30.
        return (maxOf(secFrac, otherFrac) * 100f).toInt()
    }
}
