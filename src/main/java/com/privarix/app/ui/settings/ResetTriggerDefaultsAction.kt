/*
 * Restores the dwell and cooldown preferences to their class defaults when invoked. It then brings
 * both slider states in line with the stored values.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.privarix.app.data.repository.InstantTriggerPrefs

class ResetTriggerDefaultsAction(
    private val instant: InstantTriggerPrefs,
    private val dwellMs: MutableState<Float>,
    private val cooldownMs: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        instant.dwellMs = InstantTriggerPrefs.DEFAULT_DWELL_MS
        instant.cooldownMs = InstantTriggerPrefs.DEFAULT_COOLDOWN_MS
        // The sliders read the values back from the preferences rather than using the constants,
        // so they show what is actually stored.
        setDwellValue(dwellMs, instant.dwellMs.toFloat())
        setCooldownValue(cooldownMs, instant.cooldownMs.toFloat())
    }
}
