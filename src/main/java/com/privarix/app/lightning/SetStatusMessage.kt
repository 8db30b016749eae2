/*
 * One-argument callback that writes the given text into msg, replacing any earlier status without
 * merging the two.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

/**
 * Replaces the status message with the given text.
 */
class SetStatusMessage(private val msg: MutableState<String>) : (String) -> Unit {
    override fun invoke(s: String) {
        msg.value = s
    }
}
