package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import z0.t_2

private class ItemLabelSemanticsAction(
    private val itemLabel: String,
) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Passes itemLabel to t_2.e on the semantics receiver.
     */
    override fun invoke(v: SemanticsPropertyReceiver) {
        t_2.e(v, itemLabel)
    }
}
