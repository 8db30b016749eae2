/*
 * Callback bound to one KeySourceMode. It stores that mode through the view model, then re-reads
 * the Shizuku state so the card reflects the change.
 */
package com.privarix.app.edition

import com.privarix.app.data.repository.KeySourceMode

internal class SetKeySourceModeAction(
    private val vm: MaxSettingsViewModel,
    private val mode: KeySourceMode,
    private val shizukuDelegate: androidx.compose.runtime.MutableState<MaxSettingsViewModel.ShizukuUi>,
) : () -> Unit {
    override fun invoke() {
        vm.setKeySourceMode(mode)
        shizukuDelegate.value = vm.shizukuUi()
    }
}
