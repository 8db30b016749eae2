package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.privarix.app.data.repository.VolumeTimingPrefs

/**
 * Applies an early-fire toggle: the UI state changes first, then the same value is written to the
 * timing prefs.
 */
internal class SetEarlyFireAction(
    private val timing: VolumeTimingPrefs,
    private val earlyFire: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(v: Boolean) {
        earlyFire.value = v
        timing.setEarlyFire(v)
    }
}
