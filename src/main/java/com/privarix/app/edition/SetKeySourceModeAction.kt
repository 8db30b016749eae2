package com.privarix.app.edition

import com.privarix.app.data.repository.KeySourceMode

internal class SetKeySourceModeAction(
    private val vm: MaxSettingsViewModel,
    private val mode: KeySourceMode,
    private val shizukuDelegate: androidx.compose.runtime.MutableState<Any>,
) : () -> Unit {
    override fun invoke() {
        vm.setKeySourceMode(mode)
        // Refreshed right after the switch so the reader status line reflects the new mode without
        // waiting for the poller.
        com.privarix.app.edition.Edition.setShizukuState(shizukuDelegate, vm.shizukuUi())
    }
}
