package com.privarix.app.ai

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import z0.t_2

/** Extra semantics applied to the choice dialog's field. */
internal object ChoiceDialogFieldSemanticsAction : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(v: SemanticsPropertyReceiver) {
        // All the semantics work is delegated to t_2.d.
        t_2.d(v)
    }
}
