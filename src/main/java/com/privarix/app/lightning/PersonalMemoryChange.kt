/*
 * Boolean callback for the personal memory switch; memOn drives the switch and personalMemory in
 * LightningSettings keeps the value, and both get the argument unchanged.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

// Settings tab: personal-memory switch. Snapshot-state write then persist
// the flag through the settings store.
internal class PersonalMemoryChange(
    private val settings: LightningSettings,
    private val memOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * The switch updates immediately; settings.personalMemory then persists the same value for
     * later reads.
     */
    override fun invoke(on: Boolean) {
        memOn.value = on
        settings.personalMemory = on
    }
}
