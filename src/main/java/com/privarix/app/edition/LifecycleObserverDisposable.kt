package com.privarix.app.edition

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Pairs with LifecycleResumeEffect; dispose must run so the observer does not outlive the screen.
 */
internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
