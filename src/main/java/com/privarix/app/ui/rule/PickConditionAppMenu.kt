/*
 * Builds the app dropdown's rows from a fixed list of InstalledApp. Each row pairs
 * PickConditionAppItemText for its label with PickConditionAppItemClick for its click. Every click
 * handler shares the caller's selected-app and expanded states.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.privarix.app.util.InstalledApp

internal class PickConditionAppMenu(
    private val apps: List<InstalledApp>,
    private val selectedAppDelegate: MutableState<InstalledApp?>,
    private val appExpandedDelegate: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Lists every app in the order given; an empty list shows no rows.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The ColumnScope argument is unused; rows are emitted into the surrounding menu column.
        apps.forEach { app ->
            DropdownMenuItem(
                text = { PickConditionAppItemText(app).invoke() },
                onClick = PickConditionAppItemClick(
                    app,
                    selectedAppDelegate,
                    appExpandedDelegate
                ),
            )
        }
    }
}
