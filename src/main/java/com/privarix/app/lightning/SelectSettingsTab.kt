/*
 * Writing to tab makes Compose recompose every reader of that state; repeated calls leave it at 1.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Selects tab index 1, which LightningScreenTabs shows as Settings.
 */
class SelectSettingsTab(private val tab: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        tab.value = 1
    }
}
