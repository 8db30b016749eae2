package com.privarix.app.ui.home

import androidx.compose.runtime.MutableState

internal class OpenAccessibilityAction(
    private val vm: HomeViewModel,
    private val serviceOn: MutableState<Boolean>
) : () -> Unit {
    /**
     * Opens the accessibility settings, then re-reads whether the service is enabled.
     */
    override fun invoke() {
        vm.openAccessibility()
        // Refresh the cached service state after leaving for the settings.
        serviceOn.value = vm.isServiceEnabled()
    }
}
