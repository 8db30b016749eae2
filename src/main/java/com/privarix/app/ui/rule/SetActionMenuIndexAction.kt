/*
 * When invoked, stores the bound index into the actionMenuIndex state through
 * setActionMenuIndexState.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

class SetActionMenuIndexAction(private val index: Int, private val actionMenuIndex: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        setActionMenuIndexState(actionMenuIndex, index)
    }
}
