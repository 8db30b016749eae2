/*
 * Callback that closes the type dropdown by setting its expanded state to false.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState

internal class CloseTypeDropdownLambda(
    private val typeExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setTypeMenuExpanded(typeExpanded, false)
    }
}
