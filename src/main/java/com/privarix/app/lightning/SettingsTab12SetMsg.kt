/*
 * Turns a Compose MutableState into a callback that replaces its string.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

private class SettingsTab12SetMsg(private val msg: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        // Each call overwrites the previous text rather than appending to it.
        msg.value = p1
    }
}
