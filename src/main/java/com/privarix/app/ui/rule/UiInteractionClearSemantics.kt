/*
 * A semantics block that sets no properties, so calling it leaves the node unchanged.
 */
package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

object UiInteractionClearSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) = Unit
}
