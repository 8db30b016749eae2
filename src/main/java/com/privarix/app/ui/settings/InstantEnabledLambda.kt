/*
 * Handles the instant-trigger switch by copying the new checked value into the instantOn state and
 * then storing it as the enabled preference.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.privarix.app.data.repository.InstantTriggerPrefs

class InstantEnabledLambda(
    private val instant: InstantTriggerPrefs,
    private val instantOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(z: Boolean) {
        // The screen state is updated before the preference is written.
        setInstantOn(instantOn, z)
        instant.enabled = z
    }
}
