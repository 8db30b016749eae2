/*
 * Asks the view model for Shizuku permission, toasts any returned problem, then reloads the shared
 * card state.
 */
package com.privarix.app.edition

import android.content.Context

internal class RequestShizukuAction(
    private val vm: MaxSettingsViewModel,
    private val context: Context,
    private val shizukuDelegate: androidx.compose.runtime.MutableState<MaxSettingsViewModel.ShizukuUi>,
) : () -> Unit {
    override fun invoke() {
        val problem = vm.requestShizukuPermission()
        if (problem != null) {
        // A non-null result is a message for the user.
            android.widget.Toast
                .makeText(context, problem, android.widget.Toast.LENGTH_LONG)
                .show()
        }
        // The refresh happens even when a problem was shown.
        shizukuDelegate.value = vm.shizukuUi()
    }
}
