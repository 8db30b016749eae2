/*
 * Disposal result that removes the given Shizuku permission-result listener and swallows any
 * Throwable the removal throws.
 */
package com.privarix.app.edition

import androidx.compose.runtime.DisposableEffectResult
import rikka.shizuku.Shizuku

internal class ShizukuListenerDisposable(
    private val listener: Shizuku.OnRequestPermissionResultListener,
) : DisposableEffectResult {

    override fun dispose() {

        // A failed removal is ignored so that disposal never throws.
        try {
            Shizuku.removeRequestPermissionResultListener(listener)
        } catch (_: Throwable) {
            // ignore
        }
    }
}
