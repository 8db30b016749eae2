package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.hideFromAccessibility

internal object HideSemanticsLambda : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Category headers are hidden from accessibility services so that only menu items are
        // announced.
        receiver.hideFromAccessibility()
    }
}
