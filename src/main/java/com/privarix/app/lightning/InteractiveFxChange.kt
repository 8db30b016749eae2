/*
 * Copies the interactive effects switch's new value into its switch state and the settings
 * property, keeping nothing between calls.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

// Settings tab: interactive-FX switch. Snapshot-state write then persist.
internal class InteractiveFxChange(
    private val settings: LightningSettings,
    private val ifxOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * UI state flips first; the store then keeps the flag for later sessions.
     */
    override fun invoke(on: Boolean) {
        ifxOn.value = on
        settings.interactiveFx = on
    }
}
