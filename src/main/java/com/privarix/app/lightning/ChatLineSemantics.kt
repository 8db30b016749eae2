package com.privarix.app.lightning

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Talk tab: empty semantics block.
@Suppress("EmptyFunctionBlock")
internal object ChatLineSemantics : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Empty block; passed where a semantics lambda is required.
     */
    override fun invoke(p1: SemanticsPropertyReceiver) {}
}
