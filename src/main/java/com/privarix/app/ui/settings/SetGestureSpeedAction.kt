package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.privarix.app.data.repository.VolumeTimingPrefs

/**
 * Each instance is bound to one speed key; invoking it marks that key as selected in state and
 * saves it to prefs.
 */
internal class SetGestureSpeedAction(
    private val key: String,
    private val timing: VolumeTimingPrefs,
    private val speed: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        speed.value = key
        timing.setGestureSpeed(key)
    }
}
