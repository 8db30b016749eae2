/*
 * A semantics block that marks the receiving node as a heading for accessibility services.
 */
package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

object SectionTitleSemantics : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.heading()
    }
}
