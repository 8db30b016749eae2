/*
 * Deletes one conversation through the controller, reloads items from ctl.history() so the list
 * reflects the deletion, then clears ask.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

class ConversationDeleteAction(
    private val ctl: LightningController,
    private val c: LtHistory.Conv,
    private val items: MutableState<List<LtHistory.Conv>>,
    private val ask: MutableState<LtHistory.Conv?>
) : () -> Unit {
    override fun invoke() {
        ctl.deleteConversation(c)
        items.value = ctl.history()
        ask.value = null
    }
}
