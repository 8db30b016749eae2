/*
 * Sets the popup state to "device", which asks the screen to show the device popup.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

class SelectDevicePopupAction(
    private val popup: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setPopup(popup, "device")
    }
}
