/*
 * Copies the game sounds switch's new value into its switch state and the settings property,
 * keeping nothing between calls.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

// Settings tab: game-sounds switch. Snapshot-state write then persist.
internal class GameSoundsChange(
    private val settings: LightningSettings,
    private val gameSndOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * UI state flips first; the store then keeps the flag for later sessions.
     */
    override fun invoke(on: Boolean) {
        gameSndOn.value = on
        settings.gameSounds = on
    }
}
