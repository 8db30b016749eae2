/*
 * A semantics block that sets no property, so when passed to clearAndSetSemantics the node ends up
 * exposing no semantics at all.
 */
package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

internal object EmptySemanticsAction : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(v: SemanticsPropertyReceiver) {
    }
}
