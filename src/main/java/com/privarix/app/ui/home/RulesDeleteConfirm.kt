/*
 * Confirms a rule deletion: calls onDelete with the held rule first, then passes null to
 * setDeleting for deletingDelegate.
 */
package com.privarix.app.ui.home

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.Rule

internal class RulesDeleteConfirm(
    private val onDelete: (Rule) -> Unit,
    private val rule: Rule,
    private val deletingDelegate: MutableState<Rule?>
) : () -> Unit {
    override fun invoke() {
        onDelete(rule)
        setDeleting(deletingDelegate, null)
    }
}
