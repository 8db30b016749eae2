/*
 * Stores a chosen key sequence in the view model and then hides the sequence builder by setting
 * its shared flag to false.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class SequenceSelectedAction(
    private val vm: EditRuleViewModel,
    private val showSeqBuilderDelegate: MutableState<Boolean>,
) : (List<Int>) -> Unit {
    override fun invoke(keys: List<Int>) {
        vm.setSequence(keys)
        showSeqBuilderDelegate.value = false
    }
}
