/*
 * Removes the given observer from the owner's lifecycle when the enclosing Compose effect is
 * disposed, so it stops getting lifecycle events after leaving composition.
 */
package com.privarix.app.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class OnDisposeObserver(
    private val owner: LifecycleOwner,
    private val observer: LifecycleObserver
) : DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
