package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.privarix.app.data.repository.VolumeTimingPrefs

/**
 * Commits the quiet-time state to prefs, truncating the float toward zero, so 349.7 becomes 349.
 */
internal class SetQuietMsAction(
    private val timing: VolumeTimingPrefs,
    private val quietMs: MutableState<Float>,
) : Function0<Unit> {
    override fun invoke() {
        timing.setQuietMs(quietMs.value.toLong())
    }
}
