package com.privarix.app.edition

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleResumeEffect(
    private val owner: androidx.lifecycle.LifecycleOwner,
    private val vm: MaxSettingsViewModel,
    private val shizukuDelegate: androidx.compose.runtime.MutableState<MaxSettingsViewModel.ShizukuUi>,
) : (DisposableEffectScope) -> DisposableEffectResult {

    /**
     * Returning to the screen, for example from the Shizuku app or a permission dialog, triggers a
     * re-apply and card refresh; other lifecycle events are ignored.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val observer = LifecycleEventObserver { _, event ->
        // On resume, re-apply Shizuku and refresh the card.
            if (event == Lifecycle.Event.ON_RESUME) vm.applyShizuku().also { shizukuDelegate.value = vm.shizukuUi() }
        }
        owner.lifecycle.addObserver(observer)
        // The same observer instance is handed to the disposer so removeObserver matches it.
        return LifecycleObserverDisposable(owner, observer)
    }
}
