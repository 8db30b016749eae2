/*
 * String callback for the sound effect level picker; the value is stored exactly as given, and
 * nothing checks that it names a known level.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

// Settings tab: sound-effect level picker. Snapshot-state write then persist the
// new level through the settings store.
internal class SfxLevelChange(
    private val settings: LightningSettings,
    private val lvl: MutableState<String>,
) : (String) -> Unit {
    /**
     * State is written before the store, so the picker reflects the new level even if persisting
     * is slow.
     */
    override fun invoke(v: String) {
        lvl.value = v
        settings.sfxLevel = v
    }
}
