package com.privarix.app.ui.rule

import N.MutableState

import c2.m_2

class SequenceAddDownAction(private val keys: MutableState<List<Int>>) : () -> Unit {
    override fun invoke() {
        // Appends 1, which stands for down in the key list.
        keys.value = m_2.G0(sequenceKeys(keys), 1)
    }
}
