/*
 * Wraps the view model's fingerprint prompt call as a no-argument callback.
 */
package com.privarix.app.edition

internal class OpenFingerprintPromptAction(private val vm: MaxSettingsViewModel) : () -> Unit {
    override fun invoke() = vm.openFingerprintPrompt()
}
