package com.privarix.app.ui.rule

import N.b0_2
import com.privarix.app.data.model.ConditionType
import com.privarix.app.util.InstalledApp

internal class EditRuleScreenKt_PickConditionDialog_2_1_1(
    private val onPick: (ConditionType, String) -> Unit,
    private val selectedAppDelegate: b0_2<InstalledApp?>,
    private val pendingForegroundDelegate: b0_2<Boolean>,
) : () -> Unit {
    /**
     * Nothing happens unless an app has been chosen. With no selection the pending flag stays set
     * and onPick is not called.
     */
    override fun invoke() {
        pickConditionSelectedApp(selectedAppDelegate)?.let { app ->
            onPick(ConditionType.FOREGROUND_APP, app.packageName)
            // The pending flag is cleared only after onPick has received the package name.
            setPickConditionPendingForeground(pendingForegroundDelegate, false)
        }
    }
}
