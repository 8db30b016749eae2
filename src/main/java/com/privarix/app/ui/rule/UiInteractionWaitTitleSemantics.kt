/*
 * Flags the wait title's node as a heading when run as a semantics block, so accessibility
 * services can list it and jump to it.
 */
package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Applies the same single semantics call as UiInteractionKindTitleSemantics and
 * UiInteractionTargetTitleSemantics.
 */
object UiInteractionWaitTitleSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.heading()
    }
}
