/*
 * Callback that hands null to setPending for the pending import result state.
 */
package com.privarix.app.ui.tools

import androidx.compose.runtime.MutableState
import com.privarix.app.engine.RuleJson

internal class ClearPendingAction(
    private val pending: MutableState<RuleJson.Result?>,
) : () -> Unit {
    override fun invoke() {
        setPending(pending, null)
    }
}
