/*
 * Semantics block that hides its node from accessibility services such as screen readers.
 */
package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.invisibleToUser

/**
 * The opt-in is needed to call invisibleToUser, which is experimental in Compose UI.
 */
@OptIn(ExperimentalComposeUiApi::class)
object EditRuleSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) {
        properties.invisibleToUser()
    }
}
