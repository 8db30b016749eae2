/*
 * Effect body that registers a Shizuku permission-result listener and returns a
 * ShizukuListenerDisposable, which unregisters it when the effect leaves.
 */
package com.privarix.app.edition

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import rikka.shizuku.Shizuku

internal class ShizukuListenerEffect(
    private val vm: MaxSettingsViewModel,
    private val onRefreshed: () -> Unit,
    private val shizukuDelegate: androidx.compose.runtime.MutableState<MaxSettingsViewModel.ShizukuUi>,
) : (DisposableEffectScope) -> DisposableEffectResult {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // On any result, whatever the request code or outcome, the listener re-applies Shizuku,
        // reloads the card state, and then calls onRefreshed, in that order.
        val listener = Shizuku.OnRequestPermissionResultListener { _, _ ->
        // Permission result arrived: re-apply Shizuku and refresh the card.
            vm.applyShizuku()
            shizukuDelegate.value = vm.shizukuUi()
            onRefreshed()
        }
        try {
            Shizuku.addRequestPermissionResultListener(listener)
        } catch (_: Throwable) {
        }
        return ShizukuListenerDisposable(listener)
    }
}
