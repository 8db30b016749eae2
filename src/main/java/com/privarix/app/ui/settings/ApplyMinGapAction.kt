/*
 * Persists the min-gap slider value, then raises the max gap when it sits less than 100 ms above
 * min, saving max only in that case.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.privarix.app.data.repository.VolumeTimingPrefs

internal class ApplyMinGapAction(
    private val timing: VolumeTimingPrefs,
    private val minGapMs: MutableState<Float>,
    private val maxGapMs: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        timing.setMinGapMs(minGapMs.value.toLong())
        val mx: Float = maxGapMs.value
        val mn: Float = minGapMs.value + 100f
        // Keep max at least 100 ms above min, capped to the allowed range
        if (mx < mn) {
            // For example, with min 900 and max 950, max becomes 1000, or the range end if that is
            // smaller.
            maxGapMs.value = (minGapMs.value + 100f).coerceAtMost(VolumeTimingPrefs.MAX_GAP_RANGE.endInclusive.toFloat())
            timing.setMaxGapMs(maxGapMs.value.toLong())
        }
    }
}
