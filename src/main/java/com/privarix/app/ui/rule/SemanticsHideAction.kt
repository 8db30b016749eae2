package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import z0.t_2

/**
 * Hands the semantics receiver to t_2.d with no other change.
 */
private object SemanticsHideAction : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(v: SemanticsPropertyReceiver) {
        t_2.d(v)
    }
}
