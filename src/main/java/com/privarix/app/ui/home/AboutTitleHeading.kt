package com.privarix.app.ui.home

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

/**
 * Stateless semantics block that marks a heading, so one shared instance serves every use.
 */
internal object AboutTitleHeading : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(it: SemanticsPropertyReceiver) {
        it.heading()
    }
}
