/*
 * Semantics block that hides its node from accessibility services such as screen readers.
 */
package com.privarix.app.ui.rule

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.semantics.invisibleToUser

/**
 * The opt-in is required because invisibleToUser is an experimental Compose UI API.
 */
@OptIn(ExperimentalComposeUiApi::class)
object EditRuleActionSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(properties: SemanticsPropertyReceiver) {
        properties.invisibleToUser()
    }
}
