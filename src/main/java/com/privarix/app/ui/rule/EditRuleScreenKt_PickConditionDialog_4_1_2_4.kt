package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.privarix.app.util.InstalledApp

internal class EditRuleScreenKt_PickConditionDialog_4_1_2_4(
    private val apps: List<InstalledApp>,
    private val selectedAppDelegate: MutableState<InstalledApp?>,
    private val appExpandedDelegate: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Lists apps in the order given. take(120) caps the list, so an input of 300 apps shows the
     * first 120, and an empty list shows no rows.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Only the first 120 apps are listed
        apps.take(120).forEach { app ->
            DropdownMenuItem(
                text = { EditRuleScreenKt_PickConditionDialog_4_1_2_4_1_1(app).invoke() },
                onClick = EditRuleScreenKt_PickConditionDialog_4_1_2_4_1_2_1(
                    app,
                    selectedAppDelegate,
                    appExpandedDelegate
                ),
            )
        }
    }
}
