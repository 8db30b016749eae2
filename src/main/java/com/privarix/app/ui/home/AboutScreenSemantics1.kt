package com.privarix.app.ui.home

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import z0.t_2

/**
 * Stateless semantics block handed to t_2.d, so one shared instance serves every use.
 */
internal object AboutScreenSemantics1 : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(it: SemanticsPropertyReceiver) {
        t_2.d(it)
    }
}
