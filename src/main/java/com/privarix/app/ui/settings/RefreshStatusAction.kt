/*
 * Reruns refreshStatus with the view model and the service and volume status holders each time it
 * is invoked.
 */
package com.privarix.app.ui.settings

import androidx.compose.runtime.MutableState

class RefreshStatusAction(
    private val vm: SettingsViewModel,
    private val serviceOn: MutableState<Boolean>,
    private val volumeStatus: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        refreshStatus(vm, serviceOn, volumeStatus)
    }
}
