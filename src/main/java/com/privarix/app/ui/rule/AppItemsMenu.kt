/*
 * Emits one DropdownMenuItem per installed app into the menu column. Each entry shows AppItemLabel
 * and, when clicked, builds an AppItemSelect for its app and runs it at once.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.privarix.app.util.InstalledApp

internal class AppItemsMenu(
    private val apps: List<InstalledApp>,
    private val param: MutableState<String>,
    private val label: MutableState<String>,
    private val appExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Every app in the list gets a menu entry, so any of them can be picked from
        // this menu.
        apps.forEach { app ->
            DropdownMenuItem(
                text = { AppItemLabel(app)() },
                onClick = {
                    AppItemSelect(
                        app = app,
                        param = param,
                        label = label,
                        appExpanded = appExpanded,
                    )()
                },
            )
        }
    }
}
