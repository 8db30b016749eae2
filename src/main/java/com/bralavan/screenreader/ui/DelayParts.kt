package com.bralavan.screenreader.ui

/**
 * Math for the typed-delay control: split a millisecond total into hours/minutes/seconds/
 * milliseconds parts (non-zero units only when formatted), and re-total editable H/M/S/ms
 * fields back into one value.
 */
internal object DelayParts {
    /** Upper bound for a delay: one day. */
    const val MAX_MS = 86_400_000L

    /** Formats [ms] as its non-zero parts, each as "value unit" with the matching entry of
     * [units], joined by [sep]. */
    fun format(ms: Long, units: Array<String>, sep: String): String {
        val p = split(ms)
        // Zero parts are dropped, so 0 ms gives "". Given the units ["h", "min", "s", "ms"] and
        // the separator " ", 61_500 gives "1 min 1 s 500 ms".
        return p.indices.filter { p[it] > 0 }.joinToString(sep) { "${p[it]} ${units[it]}" }
    }

    /** Splits [ms], clamped to [MAX_MS], into hours, minutes, seconds and milliseconds. */
    fun split(ms: Long): LongArray {
        // Negative values become 0.
        val c = ms.coerceIn(0, MAX_MS)
        // Hours are not taken mod 24, so MAX_MS splits to [24, 0, 0, 0]; 3_723_004 splits to [1,
        // 2, 3, 4].
        return longArrayOf(c / 3_600_000, c / 60_000 % 60, c / 1000 % 60, c % 1000)
    }

    /** One unit field as a non-negative amount; blank or malformed → 0. */
    private fun totalN(s: String) = s.trim().toLongOrNull()?.coerceAtLeast(0) ?: 0L

    /** Re-sum the four editable fields into one total, clamped to [MAX_MS]. */
    fun total(h: String, m: String, s: String, ms: String): Long =
        (3_600_000 * totalN(h) + 60_000 * totalN(m) + 1000 * totalN(s) + totalN(ms))
            .coerceIn(0, MAX_MS)
}
