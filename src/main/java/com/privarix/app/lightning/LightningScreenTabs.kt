/*
 * Draws two Tabs bound to one shared Int state: index 0 is Chat and 1 is Settings, and clicks go
 * to SelectChatTab and SelectSettingsTab, which receive the same state.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.Composable
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState

class LightningScreenTabs(private val tab: MutableState<Int>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Any tab value other than 0 or 1 leaves both tabs unselected.
        val chatSelected = tab.value == 0
        Tab(
            selected = chatSelected,
            onClick = SelectChatTab(tab),
            text = { Text("Chat") }
        )
        val settingsSelected = tab.value == 1
        Tab(
            selected = settingsSelected,
            onClick = SelectSettingsTab(tab),
            text = { Text("Settings") }
        )
    }
}
