package com.privarix.app.lightning

import androidx.compose.runtime.Composable
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState

/**
 * Tab row content: index 0 is Chat, 1 is Settings; other values select neither.
 */
class LightningScreenTabs(private val tab: MutableState<Int>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val s = tab.value == 0
        Tab(
            selected = s,
            onClick = LightningScreenTabZero(tab),
            text = { Text("Chat") }
        )
        val s2 = tab.value == 1
        Tab(
            selected = s2,
            onClick = LightningScreenTabOne(tab),
            text = { Text("Settings") }
        )
    }
}
