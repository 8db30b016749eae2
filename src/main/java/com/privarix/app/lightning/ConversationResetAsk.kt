/*
 * Sets the ask state to null, so no conversation stays pending.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

class ConversationResetAsk(private val ask: MutableState<LtHistory.Conv?>) : () -> Unit {
    override fun invoke() {
        ask.value = null
    }
}
