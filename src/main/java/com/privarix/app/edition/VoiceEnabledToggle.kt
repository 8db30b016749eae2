/*
 * Forwards the voice switch's new value to the view model.
 */
package com.privarix.app.edition

internal class VoiceEnabledToggle(private val vm: MaxSettingsViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        vm.setVoiceEnabled(value)
    }
}
