package com.privarix.app.ui.rule

import N.MutableState

import c2.m_2

class SequenceAddUpAction(private val keys: MutableState<List<Int>>) : () -> Unit {
    override fun invoke() {
        // Appends 0, which stands for up in the key list.
        keys.value = m_2.G0(sequenceKeys(keys), 0)
    }
}
