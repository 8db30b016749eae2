package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

// Settings tab: usage-log switch. Snapshot-state write then persist.
internal class UsageLogChange(
    private val settings: LightningSettings,
    private val usageOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * UI state flips first; the store then keeps the flag for later sessions.
     */
    override fun invoke(on: Boolean) {
        usageOn.value = on
        settings.usageLog = on
    }
}
