/*
 * Resets the key sequence to an empty list, dropping every key entered so far.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState


class SequenceClearAction(private val keys: MutableState<List<Int>>) : () -> Unit {
    override fun invoke() {
        keys.value = emptyList()
    }
}
