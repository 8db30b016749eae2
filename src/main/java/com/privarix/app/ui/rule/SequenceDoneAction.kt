/*
 * Passes the current key list to onDone and leaves the stored keys unchanged.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

class SequenceDoneAction(private val onDone: (List<Int>) -> Unit, private val keys: MutableState<List<Int>>) : () -> Unit {
    override fun invoke() {
        onDone(sequenceKeys(keys))
    }
}
