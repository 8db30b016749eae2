/*
 * Callback that saves longMs to VolumeTimingPrefs as the long-press time.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

import com.privarix.app.data.repository.VolumeTimingPrefs

internal class LongMsSave(
    private val timing: VolumeTimingPrefs,
    private val longMs: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        // toLong drops the fraction, so 850.9 is stored as 850.
        timing.setLongPressMs(longMs.value.toLong())
    }
}
