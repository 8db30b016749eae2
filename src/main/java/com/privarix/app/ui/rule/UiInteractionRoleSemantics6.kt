package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Applies the same single semantics call as variants 2 and 9.
 */
object UiInteractionRoleSemantics6 : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.heading()
    }
}
