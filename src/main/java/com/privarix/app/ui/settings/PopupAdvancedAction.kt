/*
 * Sets the shared popup key to "advanced", replacing any key already set.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

class PopupAdvancedAction(
    private val popup: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        popup.value = "advanced"
    }
}
