/*
 * Restores the default min gap, max gap, quiet time and long-press time in the timing prefs, then
 * reloads all four states from the prefs.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.privarix.app.data.repository.VolumeTimingPrefs

internal class ResetGapsAction(
    private val timing: VolumeTimingPrefs,
    private val minGapMs: MutableState<Float>,
    private val maxGapMs: MutableState<Float>,
    private val quietMs: MutableState<Float>,
    private val longMs: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        timing.setMinGapMs(VolumeTimingPrefs.DEFAULT_MIN_GAP_MS)
        timing.setMaxGapMs(VolumeTimingPrefs.DEFAULT_MAX_GAP_MS)
        timing.setQuietMs(VolumeTimingPrefs.DEFAULT_QUIET_MS)
        timing.setLongPressMs(VolumeTimingPrefs.DEFAULT_LONG_MS)
        // The states are read back through the getters rather than set from the constants, so the
        // sliders show whatever the prefs now hold.
        minGapMs.value = timing.getMinGapMs().toFloat()
        maxGapMs.value = timing.getMaxGapMs().toFloat()
        quietMs.value = timing.getQuietMs().toFloat()
        longMs.value = timing.getLongPressMs().toFloat()
    }
}
