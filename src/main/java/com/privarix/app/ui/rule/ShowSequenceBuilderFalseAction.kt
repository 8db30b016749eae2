/*
 * Hides the sequence builder by setting its shared flag to false; calling it again while already
 * hidden has no further effect.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

private class ShowSequenceBuilderFalseAction(
    private val showSeqBuilderDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSeqBuilderDelegate.value = false
    }
}
