/*
 * Removes the last key from the list, and dropLast leaves an empty list empty.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState


class SequenceRemoveLastAction(private val keys: MutableState<List<Int>>) : () -> Unit {
    override fun invoke() {
        keys.value = sequenceKeys(keys).dropLast(1)
    }
}
