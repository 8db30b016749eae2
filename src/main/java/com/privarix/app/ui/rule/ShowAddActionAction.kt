/*
 * Sets the showAddAction state to true when invoked; this class never sets it to false.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

class ShowAddActionAction(private val showAddAction: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowAddActionState(showAddAction, true)
    }
}
