/*
 * Dismisses the delete prompt without deleting anything, only passing null to setDeleting for
 * deletingDelegate.
 */
package com.privarix.app.ui.home

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.Rule

internal class RulesDeleteDismiss(private val deletingDelegate: MutableState<Rule?>) : () -> Unit {
    override fun invoke() {
        setDeleting(deletingDelegate, null)
    }
}
