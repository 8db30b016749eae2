/*
 * Stores the given conversation in the shared ask state and returns true to report the event
 * handled.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

class ConversationButtonsAskToggle(
    private val c: LtHistory.Conv,
    private val ask: MutableState<LtHistory.Conv?>
) : () -> Boolean {
    override fun invoke(): Boolean {
        ask.value = c
        return true
    }
}
