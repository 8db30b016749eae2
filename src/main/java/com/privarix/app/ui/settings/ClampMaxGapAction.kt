/*
 * Commits the max-gap slider value to the timing prefs, first lifting it to min plus 100 ms if it
 * is lower; max is saved on every call, with no upper cap here.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.privarix.app.data.repository.VolumeTimingPrefs

internal class ClampMaxGapAction(
    private val timing: VolumeTimingPrefs,
    private val maxGapMs: MutableState<Float>,
    private val minGapMs: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        val mx: Float = maxGapMs.value
        val min: Float = minGapMs.value + 100f
        // Keep max at least 100 ms above min
        if (mx < min) maxGapMs.value = minGapMs.value + 100f
        timing.setMaxGapMs(maxGapMs.value.toLong())
    }
}
