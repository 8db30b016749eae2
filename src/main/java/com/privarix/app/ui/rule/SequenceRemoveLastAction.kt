package com.privarix.app.ui.rule

import N.MutableState

import c2.m_2

/**
 * Drops the last entered key from the sequence.
 */
class SequenceRemoveLastAction(private val keys: MutableState<List<Int>>) : () -> Unit {
    override fun invoke() {
        keys.value = m_2.r0(sequenceKeys(keys))
    }
}
