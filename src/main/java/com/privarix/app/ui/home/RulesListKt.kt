/*
 * Two small setters write into the MutableState holders that RulesScreen remembers, so storing a
 * value here recomposes whatever reads that holder.
 */
package com.privarix.app.ui.home

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.Rule

/** Sets the rule awaiting delete confirmation; null ends the confirmation. */
internal fun setDeleting(deletingDelegate: MutableState<Rule?>, rule: Rule?) {
    deletingDelegate.value = rule
}

/** Shows or hides the tools dialog. */
internal fun setToolsShown(toolsDelegate: MutableState<Boolean>, show: Boolean) {
    toolsDelegate.value = show
}
