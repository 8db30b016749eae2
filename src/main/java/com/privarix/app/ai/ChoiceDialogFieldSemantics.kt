package com.privarix.app.ai

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role

/** The read-only choice field is announced as a dropdown list. */
internal object ChoiceDialogFieldSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(v: SemanticsPropertyReceiver) {
        // Without this role, screen readers would announce the read-only field as plain text.
        v.role = Role.DropdownList
    }
}
