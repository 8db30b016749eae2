/*
 * A semantics block that sets a node's accessibility content description to the given addDown
 * string, which screen readers then announce.
 */
package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

class SequenceAddDownSemantics(private val addDown: String) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = addDown
    }
}
