/*
 * Forwards a click to the view model's openAccessibility call.
 */
package com.privarix.app.ui.settings


class OpenAccessibilityAction(
    private val vm: SettingsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        vm.openAccessibility()
    }
}
