/*
 * Builds a semantics block that exposes a fixed label as the node's content description for
 * accessibility services; the label is captured once when the object is constructed.
 */
package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private class ItemLabelSemanticsAction(
    private val itemLabel: String,
) : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Passes itemLabel to contentDescription on the semantics receiver.
     */
    override fun invoke(v: SemanticsPropertyReceiver) {
        v.contentDescription = itemLabel
    }
}
