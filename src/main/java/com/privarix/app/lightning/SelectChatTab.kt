/*
 * Callback with no arguments; every call writes the same value, so repeated taps change nothing
 * further.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Selects tab index 0, which LightningScreenTabs shows as Chat.
 */
class SelectChatTab(private val tab: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        tab.value = 0
    }
}
