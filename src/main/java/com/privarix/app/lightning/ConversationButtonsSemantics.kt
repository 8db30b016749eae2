package com.privarix.app.lightning

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode

/**
 * Semantics block that hands the receiver straight to liveRegion = LiveRegionMode.Polite and sets nothing itself.
 */
class ConversationButtonsSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.liveRegion = LiveRegionMode.Polite
    }
}
