/*
 * Appends 1 to the current key list and writes the new list back.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState


class SequenceAddDownAction(private val keys: MutableState<List<Int>>) : () -> Unit {
    override fun invoke() {
        keys.value = sequenceKeys(keys) + 1
    }
}
