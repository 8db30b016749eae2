/*
 * Copies the cooldown slider's current value into the instant-trigger preferences when invoked,
 * dropping any fraction so whole milliseconds are stored.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState
import com.privarix.app.data.repository.InstantTriggerPrefs

class ApplyCooldownMsAction(
    private val instant: InstantTriggerPrefs,
    private val cooldownMs: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        instant.cooldownMs = cooldownValue(cooldownMs).toLong()
    }
}
