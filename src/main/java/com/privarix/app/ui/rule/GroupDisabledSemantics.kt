package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * Semantics block that forwards the receiver unchanged to heading().
 */
internal object GroupDisabledSemantics : (SemanticsPropertyReceiver) -> Unit {
    override operator fun invoke(p: SemanticsPropertyReceiver) {
        p.heading()
    }
}
