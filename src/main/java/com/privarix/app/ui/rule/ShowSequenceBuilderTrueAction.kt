/*
 * Shows the sequence builder by setting its shared flag to true, the opposite of
 * ShowSequenceBuilderFalseAction on the same kind of state.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

private class ShowSequenceBuilderTrueAction(
    private val showSeqBuilderDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSeqBuilderDelegate.value = true
    }
}
