/*
 * A semantics block that describes a node with the current string and marks it as a polite live
 * region, so accessibility services announce changes without cutting off speech in progress.
 */
package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

class SequenceCurrentSemantics(private val current: String) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = current
        semantics.liveRegion = LiveRegionMode.Polite
    }
}
