package com.privarix.app.core

/** Motion kernels. */
object KotlinMotion {

    /**
     * Batched gravity smoothing + posture classification. For each sample
     * `i`, the causal prior is the *smoothed* sample `i−1` (the reference for
     * `i = 0`): `s[i] = (0.3·g + 0.7·prior).xyz`, mutated in place in
     * `xyz` (length `3·count`). Writes the posture code of each sample to
     * `codes[0..count)`. Returns `count`.
     *
     * @param xyz interleaved xyz floats (length `3·count`), mutated.
     * @param codes per-sample codes (length `≥ count`).
     * @param refX reference x for sample 0 (likewise [refY], [refZ]).
     * @param useFirstBlend sample 0 smoothed if set; else verbatim.
     * @param useOtherBlend samples `≥1` smoothed if set; else verbatim.
     */
    fun gravityBatch(
        xyz: FloatArray,
        codes: IntArray,
        count: Int,
        refX: Float,
        refY: Float,
        refZ: Float,
        useFirstBlend: Boolean,
        useOtherBlend: Boolean,
    ): Int {
        var prevX = refX
        var prevY = refY
        var prevZ = refZ
        for (i in 0 until count) {
            // Each flag applies on its own; with useFirstBlend off, sample 0 is kept as it is yet
            // still becomes the prior for sample 1.
            val blend = if (i == 0) useFirstBlend else useOtherBlend
            if (blend) {
                // For example, a raw value of 10 with a prior of 0 becomes 3, and the next raw 10
                // becomes 5.1.
                xyz[i * 3 + 0] = 0.3f * xyz[i * 3 + 0] + 0.7f * prevX
                xyz[i * 3 + 1] = 0.3f * xyz[i * 3 + 1] + 0.7f * prevY
                xyz[i * 3 + 2] = 0.3f * xyz[i * 3 + 2] + 0.7f * prevZ
            }
            // The prior is the stored value, blended or not, so smoothing carries forward from
            // sample to sample.
            prevX = xyz[i * 3 + 0]
            prevY = xyz[i * 3 + 1]
            prevZ = xyz[i * 3 + 2]
            codes[i] = KotlinConditions.posture(prevX, prevY, prevZ, true, 0L, 1L)
        }
        return count
    }
}
