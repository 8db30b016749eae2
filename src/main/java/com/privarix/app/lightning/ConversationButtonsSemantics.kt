package com.privarix.app.lightning

import z0.SemanticsPropertyReceiver
import z0.t_2

/**
 * Semantics block that hands the receiver straight to t_2.f and sets nothing itself.
 */
class ConversationButtonsSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        t_2.f(receiver)
    }
}
