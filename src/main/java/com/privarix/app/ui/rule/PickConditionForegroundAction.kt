/*
 * Handles a pick of a condition type: FOREGROUND_APP only sets pendingForeground to true, and
 * every other type goes straight to onPick with an empty string.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

import com.privarix.app.data.model.ConditionType

class PickConditionForegroundAction(private val type: ConditionType, private val onPick: (ConditionType, String) -> Unit, private val pendingForeground: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        if (type == ConditionType.FOREGROUND_APP)
            setPickConditionPendingForeground(pendingForeground, true)
        else
            onPick(type, "")
    }
}
