/*
 * Exposes a Compose MutableState string as a one-argument setter callback.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

private class SettingsTab10SetMsg(private val msg: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        // Writing value makes Compose recompose whatever reads this state.
        msg.value = p1
    }
}
