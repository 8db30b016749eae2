/*
 * Adapts EditRuleViewModel.setGesture into a (GestureType) -> Unit callback, forwarding each
 * chosen type unchanged.
 */
package com.privarix.app.ui.rule

import com.privarix.app.data.model.GestureType

private class SetGestureAction(
    private val receiver: EditRuleViewModel,
) : (GestureType) -> Unit {
    override fun invoke(type: GestureType) {
        receiver.setGesture(type)
    }
}
