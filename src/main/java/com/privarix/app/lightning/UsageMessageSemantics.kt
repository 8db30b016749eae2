package com.privarix.app.lightning

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Settings tab: empty block passed to clearAndSetSemantics.
internal object UsageMessageSemantics : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Left empty so clearAndSetSemantics removes child semantics and adds none.
     */
    override fun invoke(p1: SemanticsPropertyReceiver) {}
}
