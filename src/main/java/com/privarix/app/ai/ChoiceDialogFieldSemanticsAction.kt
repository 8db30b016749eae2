package com.privarix.app.ai

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

/** Extra semantics applied to the choice dialog's field. */
internal object ChoiceDialogFieldSemanticsAction : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(v: SemanticsPropertyReceiver) {
        // All the semantics work is delegated to heading().
        v.heading()
    }
}
