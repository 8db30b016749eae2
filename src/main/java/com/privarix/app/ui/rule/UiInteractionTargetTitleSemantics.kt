/*
 * Heading semantics for the target title; invoking it on a SemanticsPropertyReceiver flags the
 * node as a heading and sets no other property.
 */
package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Applies the same single semantics call as UiInteractionKindTitleSemantics and
 * UiInteractionWaitTitleSemantics.
 */
object UiInteractionTargetTitleSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.heading()
    }
}
