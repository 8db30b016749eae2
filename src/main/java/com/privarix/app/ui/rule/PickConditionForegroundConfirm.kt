/*
 * Confirm handler for the foreground-app condition. It reads the selected app and, if there is
 * one, reports FOREGROUND_APP with that app's packageName to onPick, then clears the pending flag.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.MutableState
import com.privarix.app.data.model.ConditionType
import com.privarix.app.util.InstalledApp

internal class PickConditionForegroundConfirm(
    private val onPick: (ConditionType, String) -> Unit,
    private val selectedAppDelegate: MutableState<InstalledApp?>,
    private val pendingForegroundDelegate: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Nothing happens unless an app has been chosen. With no selection the pending flag stays set
     * and onPick is not called.
     */
    override fun invoke() {
        // The selection is read once here, so onPick gets the app held at the moment of the click.
        pickConditionSelectedApp(selectedAppDelegate)?.let { app ->
            onPick(ConditionType.FOREGROUND_APP, app.packageName)
            // The pending flag is cleared only after onPick has received the package name.
            setPickConditionPendingForeground(pendingForegroundDelegate, false)
        }
    }
}
