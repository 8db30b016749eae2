/*
 * Wraps the view model's openShizukuApp call as a no-argument callback.
 */
package com.privarix.app.edition

internal class OpenShizukuAppAction(private val vm: MaxSettingsViewModel) : () -> Unit {
    override fun invoke() {
        vm.openShizukuApp()
    }
}
