/*
 * Toggle callback that updates the on-screen state first, then persists the value to
 * LightningSettings.usageLog.
 */
package com.privarix.app.edition

import com.privarix.app.lightning.LightningSettings

internal class UsageLogToggle(
    private val settings: LightningSettings,
    private val onDelegate: androidx.compose.runtime.MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        onDelegate.value = v
        settings.usageLog = v
    }
}
