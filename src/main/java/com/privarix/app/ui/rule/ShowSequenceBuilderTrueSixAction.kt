/*
 * Sets the shared sequence-builder flag to true, doing exactly what ShowSequenceBuilderTrueAction
 * does while being a separate class.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

private class ShowSequenceBuilderTrueSixAction(
    private val showSeqBuilderDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSeqBuilderDelegate.value = true
    }
}
