package com.bralavan.screenreader.service

import android.graphics.Color
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Image preprocessing and region detection for the OCR path: picks candidate regions
 * from the pixels so the OCR model can transcribe them.
 */
object OcrRegions {

    /**
     * Text-line candidates: textured components of plausible line height and width, padded by
     * 6px and clamped to the image, in reading order; at most [limit] are kept.
     */
    fun regions(g: IntArray, width: Int, height: Int, limit: Int = 80): List<IntArray> {
        val boxes = mutableListOf<IntArray>()
        for ((bb, texture) in components(g, width, height, 2, 12)) {
            val h = bb[3] - bb[1]
            val w = bb[2] - bb[0]
            // Keeps boxes 12..200 px tall and at least 20 px wide, and drops boxes spanning nearly
            // the full width.
            if (h < 12 || h > 200 || w < 20 || w > width - 2) continue
            if (texture < 0.06f) continue
            // Example: a box 100..300 x 50..70 becomes 94..306 x 44..76, clamped to the image.
            boxes += intArrayOf(maxOf(0, bb[0] - 6), maxOf(0, bb[1] - 6), minOf(width, bb[2] + 6), minOf(height, bb[3] + 6))
        }
        boxes.sortWith(compareBy({ it[1] }, { it[0] })) // reading order (top lines first)
        return if (boxes.size > limit) boxes.subList(0, limit) else boxes
    }

    /** True when [i] has positive area, lies at least 80% inside [o], and [o] is the larger box. */
    fun contains(o: IntArray, i: IntArray): Boolean {
        val ox = max(0, min(o[2], i[2]) - max(o[0], i[0]))
        val oy = max(0, min(o[3], i[3]) - max(o[1], i[1]))
        val innerArea = (i[2] - i[0]).toLong() * (i[3] - i[1])
        val outerArea = (o[2] - o[0]).toLong() * (o[3] - o[1])
        // Integer form of overlap >= 0.8 * inner area: ox*oy*10 >= inner*8, in Long to avoid
        // overflow.
        return innerArea > 0 && ox.toLong() * oy * 10 >= innerArea * 8 && outerArea > innerArea
    }

    /**
     * Connected components of edge-dense pixels: strong gradients (> 40 to the left or upper
     * neighbour) are counted in an integral image, pooled over ±[ry] rows and ±[rx] columns,
     * runs of non-empty columns per row are merged with union-find, and each component's box
     * is paired with its edge density.
     */
    fun components(g: IntArray, width: Int, height: Int, ry: Int, rx: Int): List<Pair<IntArray, Float>> {
        val stride = width + 1
        val integral = IntArray((height + 1) * stride)
        for (y in 0 until height) {
            val row = y * width
            val prev = y * stride
            val cur = (y + 1) * stride
            var rowCount = 0
            for (x in 0 until width) {
                val idx = row + x
                val v = g[idx]
                val dx = if (x > 0) abs(v - g[idx - 1]) else 0
                val dy = if (y > 0) abs(v - g[idx - width]) else 0
                if (dx > 40 || dy > 40) rowCount++
                integral[cur + x + 1] = integral[prev + x + 1] + rowCount
            }
        }

        var capacity = 4096
        var parent = IntArray(4096)
        fun find(start: Int): Int {
            var x = start
            while (parent[x] != x) {
                // Path halving keeps later lookups short.
                parent[x] = parent[parent[x]]
                x = parent[x]
            }
            return x
        }
        fun sum(x0: Int, y0: Int, x1: Int, y1: Int): Int {
            val s = width + 1
            val bottom = y1 * s
            val top = y0 * s
            return integral[bottom + x1] - integral[x1 + top] - integral[bottom + x0] + integral[top + x0]
        }

        var runRow = IntArray(4096)
        var runStart = IntArray(4096)
        var runEnd = IntArray(4096)
        val colSums = IntArray(stride)
        var count = 0
        var prevStart = 0
        var prevEnd = 0
        for (y in 0 until height) {
            val y0 = max(0, y - ry)
            val y1 = min(height, y + ry + 1)
            // colSums[x] is the edge count in columns 0..x-1 over rows y-ry..y+ry, clamped to the
            // image, so a window sum is a difference of two entries.
            for (x in 0..width) colSums[x] = integral[y1 * stride + x] - integral[y0 * stride + x]
            var n = count
            var x = 0
            while (x < width) {
                // A column is active when any edge lies within ±rx columns and ±ry rows, so gaps
                // up to 2*rx wide are bridged into one run.
                if (colSums[min(width, x + rx + 1)] - colSums[max(0, x - rx)] > 0) {
                    var end = x
                    while (end < width && colSums[min(width, end + rx + 1)] - colSums[max(0, end - rx)] > 0) end++
                    if (n == capacity) {
                        capacity *= 2
                        parent = parent.copyOf(capacity)
                        runRow = runRow.copyOf(capacity)
                        runStart = runStart.copyOf(capacity)
                        runEnd = runEnd.copyOf(capacity)
                    }
                    parent[n] = n
                    runRow[n] = y
                    runStart[n] = x
                    runEnd[n] = end
                    // join with overlapping runs of the previous row
                    for (p in prevStart until prevEnd) {
                        if (runStart[p] < end && x < runEnd[p]) {
                            val a = find(n)
                            val b = find(p)
                            if (a != b) parent[a] = b
                        }
                    }
                    n++
                    x = end
                    continue
                }
                x++
            }
            // Keeps the index range of this row's runs for the next row; count always equals the
            // total number of runs so far.
            prevStart = count
            prevEnd = n
            count = n
        }

        // Merges the runs of each component into one half-open box [x0, y0, x1, y1).
        val boxes = HashMap<Int, IntArray>()
        for (r in 0 until count) {
            val root = find(r)
            val box = boxes[root]
            if (box == null) {
                boxes[root] = intArrayOf(runStart[r], runRow[r], runEnd[r], runRow[r] + 1)
            } else {
                box[0] = min(box[0], runStart[r])
                box[1] = min(box[1], runRow[r])
                box[2] = max(box[2], runEnd[r])
                box[3] = max(box[3], runRow[r] + 1)
            }
        }
        return boxes.values.map { box ->
            val edges = sum(box[0], box[1], box[2], box[3]).toFloat()
            // Density is raw edge pixels inside the box divided by its area; max(1, ...) guards an
            // empty box.
            box to edges / max(1, (box[3] - box[1]) * (box[2] - box[0]))
        }
    }

    fun colour(px: IntArray, width: Int, b: IntArray): String {
        var r = 0L; var g = 0L; var bl = 0L; var n = 0
        // Samples only the central half of the box, every second pixel, to avoid borders and
        // backgrounds.
        val mx = (b[2] - b[0]) / 4; val my = (b[3] - b[1]) / 4
        for (y in b[1] + my until b[3] - my step 2) for (x in b[0] + mx until b[2] - mx step 2) {
            val p = px[y * width + x]; r += (p shr 16) and 0xff; g += (p shr 8) and 0xff; bl += p and 0xff; n++
        }
        // An empty sample area reports "gray" rather than dividing by zero.
        if (n == 0) return "gray"
        val hsv = FloatArray(3)
        Color.RGBToHSV((r / n).toInt(), (g / n).toInt(), (bl / n).toInt(), hsv)
        return colourName(hsv[0], hsv[1], hsv[2])
    }

    fun colourName(h: Float, s: Float, v: Float): String = when {
        // Brightness and saturation are checked before hue, so dark or washed-out colours never
        // get a hue name.
        v < 0.2f -> "black"
        s < 0.18f -> if (v > 0.8f) "white" else "gray"
        h < 15 || h >= 340 -> "red"
        h < 40 -> "orange"
        h < 70 -> "yellow"
        h < 160 -> "green"
        h < 200 -> "cyan"
        h < 255 -> "blue"
        h < 290 -> "purple"
        else -> "pink"
    }

    fun position(b: IntArray, width: Int, height: Int): Pair<Int, Int> {
        val cx = (b[0] + b[2]) / 2; val cy = (b[1] + b[3]) / 2
        // Returns (row, column) in a 3x3 grid, each 0..2; example: centre y 500 on a 900-px height
        // gives 500*3/900 = 1.
        return minOf(2, cy * 3 / maxOf(1, height)) to minOf(2, cx * 3 / maxOf(1, width))
    }

    /** Downscaled mask: every [scale]th gray pixel becomes opaque black when brighter than [threshold], else white. */
    fun brightMask(g: IntArray, width: Int, height: Int, threshold: Int, scale: Int): IntArray {
        val cw = width / scale; val ch = height / scale
        val mask = IntArray(cw * ch)
        for (y in 0 until ch) {
            val srcRow = y * scale * width
            val dstRow = y * cw
            for (x in 0 until cw) {
                // Bright pixels map to black (0xFF000000), so the mask is inverted relative to the
                // gray values.
                mask[dstRow + x] = if (g[x * scale + srcRow] > threshold) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
        }
        return mask
    }

    /** Fraction of gray pixels, sampled every [step]th, that are near black (below 16). */
    fun blackFraction(g: IntArray, step: Int = 53): Float {
        var black = 0; var total = 0
        var i = 0
        while (i < g.size) { if (g[i] < 16) black++; total++; i += step }
        // With no samples the frame is reported as fully black.
        return if (total == 0) 1f else black.toFloat() / total
    }

    /**
     * Square-ish textured blobs (icons, images) that don't overlap the [text] boxes and aren't
     * nested in one another, in reading order; at most [limit] are kept.
     */
    fun blobs(g: IntArray, width: Int, height: Int, text: List<IntArray>, limit: Int = 30): List<IntArray> {
        val minSide = minOf(width, height)
        // The lower size bound is at least 32 px; the upper is a third of the shorter side.
        val minCell = maxOf(32, minSide / 30); val maxCell = minSide / 3
        val out = mutableListOf<IntArray>()
        outer@ for ((bb, texture) in components(g, width, height, 3, 3)) {
            val w = bb[2] - bb[0]; val h = bb[3] - bb[1]
            if (w < minCell || h < minCell || w > maxCell || h > maxCell) continue
            val r = w.toFloat() / h
            if (r < 0.33f || r > 3f || texture < 0.015f) continue
            // Any blob overlapping a text box is dropped, so icons never duplicate text regions.
            for (e in text) if (overlap(e, bb)) continue@outer
            out += bb
        }
        // Identity comparison (!==) lets boxes with equal coordinates still be kept when neither
        // contains the other.
        val nonNested = out.filter { c -> out.none { o -> o !== c && contains(o, c) } }
        // Rows are bucketed by 40 px so blobs at slightly different heights still sort left to
        // right.
        val sorted = nonNested.sortedWith(compareBy({ it[1] / 40 }, { it[0] }))
        return if (sorted.size > limit) sorted.subList(0, limit) else sorted
    }

    /** Strips bracket, quote, dash and punctuation noise from both ends of OCR text. */
    fun clean(s: String): String = s.trim(
        '[', ']', '|', '{', '}', '(', ')', '_', '~', '=', '-', '\u2014', '\u201c',
        '\u201d', '"', '\'', '.', ',', ' '
    ).trim()

    /**
     * At least two letters or digits are required to count as text.
     */
    fun meaningful(s: String) = s.count { it.isLetterOrDigit() } >= 2

    /** Gray level at which the brightest (100 - [fromTop])% of the samples (every [step]th pixel) begin. */
    fun percentile(g: IntArray, fromTop: Int, step: Int = 31): Int {
        val hist = IntArray(256); var n = 0
        var i = 0
        while (i < g.size) { hist[g[i].coerceIn(0, 255)]++; n++; i += step }
        // Example: fromTop 90 with 1000 samples gives target 100, so this returns the level where
        // the top 100 samples begin.
        val target = (100 - fromTop) * n / 100
        var cum = 0
        for (v in 255 downTo 0) { cum += hist[v]; if (cum >= target) return v }
        return 0
    }
    fun overlap(a: IntArray, b: IntArray): Boolean {
        val w = minOf(a[2], b[2]) - maxOf(a[0], b[0]); val h = minOf(a[3], b[3]) - maxOf(a[1], b[1])
        // True when the intersection exceeds a third of the smaller box's area.
        return w > 0 && h > 0 && w.toLong() * h * 3 > minOf((a[2]-a[0]).toLong()*(a[3]-a[1]), (b[2]-b[0]).toLong()*(b[3]-b[1]))
    }
    /**
     * Integer luma with weights 0.299 R, 0.587 G, 0.114 B, giving 0..255.
     */
    fun gray(px: IntArray) = IntArray(px.size) { i -> val p = px[i]; ((p and 0xff) * 114 + ((p shr 8) and 0xff) * 587 + ((p shr 16) and 0xff) * 299) / 1000 }

    /**
     * Otsu's method: the threshold maximizing between-class variance. Returns 127 when no
     * split separates two non-empty classes.
     */
    fun otsu(v: IntArray): Int {
        val hist = DoubleArray(256)
        for (value in v) hist[value.coerceIn(0, 255)]++
        val total = v.size.toDouble()
        var sum = 0.0; for (t in 0..255) sum += t * hist[t] / total
        var wB = 0.0; var sumB = 0.0; var best = 127; var bestVar = 0.0
        // Accumulates class weight wB and class mean mass sumB for levels 0..t; between-class
        // variance is (mu*wB - sumB)^2 / (wB*(1 - wB)).
        for (t in 0..255) {
            val p = hist[t] / total
            wB += p; sumB += t * p
            // Skips splits where one class is empty, which would divide by zero; if every split is
            // skipped, best stays 127.
            if (wB <= 0 || wB >= 1) continue
            val diff = sum * wB - sumB
            val between = diff * diff / ((1 - wB) * wB)
            if (between > bestVar) { bestVar = between; best = t }
        }
        return best
    }

    /**
     * Binarize the box [b] of gray pixels [g] (row [stride]) with Otsu's threshold: pixels above
     * it become 255 and the rest 0, swapped when [invertPolarity]. Returns null when the crop's
     * border averages below 100, i.e. is mostly dark.
     */
    fun binarize(g: IntArray, stride: Int, b: IntArray, invertPolarity: Boolean): IntArray? {
        val px = b[0]; val py = b[1]
        val w = b[2] - b[0]; val h = b[3] - b[1]
        val gray = IntArray(w * h)
        for (j in 0 until h) for (i in 0 until w) gray[j * w + i] = g[(py + j) * stride + (px + i)]
        val raw = otsu(gray)
        val out = IntArray(w * h) { idx ->
            if ((gray[idx] > raw) != invertPolarity) 255 else 0
        }
        // The border ring is averaged after polarity is applied; a dark ring means text is not
        // dark-on-light, so null is returned.
        var ring = 0L; var rc = 0
        fun border(idx: Int) { ring += out[idx]; rc++ }
        for (i in 0 until w) { border(i); border((h - 1) * w + i) }
        for (j in 0 until h) { border(j * w); border(j * w + w - 1) }
        return if (ring / maxOf(rc, 1) < 100L) null else out
    }
}
