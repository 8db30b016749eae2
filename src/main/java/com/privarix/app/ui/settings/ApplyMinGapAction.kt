package com.privarix.app.ui.settings

import N.MutableState
import com.privarix.app.data.repository.VolumeTimingPrefs
import kotlin.jvm.functions.Function0
import m2.m_2

/**
 * Saves min gap when the drag ends and pushes max gap up if needed.
 */
class ApplyMinGapAction(
    private val timing: VolumeTimingPrefs,
    private val minGapMs: MutableState<Float>,
    private val maxGapMs: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        timing.minGapMs = minGapMs.value.toLong()
        val mx: Float = maxGapMs.value
        val mn: Float = minGapMs.value + 100f
        // Keep max at least 100 ms above min, capped to the allowed range
        if (mx < mn) {
            maxGapMs.value = m_2.e(minGapMs.value + 100f, VolumeTimingPrefs.MAX_GAP_RANGE.endInclusive)
            timing.maxGapMs = maxGapMs.value.toLong()
        }
    }
}
