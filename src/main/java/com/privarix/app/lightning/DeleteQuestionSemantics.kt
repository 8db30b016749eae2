/*
 * Passed as the properties lambda for the history panel's delete question, so that modifier call
 * adds nothing.
 */
package com.privarix.app.lightning

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Empty semantics block: the node keeps default semantics and adds no properties.
 */
class DeleteQuestionSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {}
}
