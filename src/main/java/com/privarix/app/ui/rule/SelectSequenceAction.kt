/*
 * On selection, hands the fixed key list to the sequence callback and then collapses the menu, in
 * that order, so the callback runs before the expanded flag changes.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

private class SelectSequenceAction(
    private val onSequence: (List<Int>) -> Unit,
    private val keys: List<Int>,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onSequence(keys)
        expanded.value = false
    }
}
