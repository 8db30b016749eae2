/*
 * Semantics block for the interaction-kind title: called with a semantics receiver, it marks that
 * node as a heading, which screen readers offer for heading navigation.
 */
package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Applies the same single semantics call as UiInteractionTargetTitleSemantics and
 * UiInteractionWaitTitleSemantics.
 */
object UiInteractionKindTitleSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.heading()
    }
}
