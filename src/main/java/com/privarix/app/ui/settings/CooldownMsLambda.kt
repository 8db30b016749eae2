/*
 * Forwards each new slider value to setCooldownValue for the cooldown state; stored preferences
 * are left unchanged.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

class CooldownMsLambda(
    private val cooldownMs: MutableState<Float>,
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        setCooldownValue(cooldownMs, f)
    }
}
