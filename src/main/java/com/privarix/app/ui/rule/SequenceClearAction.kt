package com.privarix.app.ui.rule

import N.MutableState

import c2.v_2

/**
 * Empties the whole key sequence in one step.
 */
class SequenceClearAction(private val keys: MutableState<List<Int>>) : () -> Unit {
    override fun invoke() {
        keys.value = v_2.h
    }
}
