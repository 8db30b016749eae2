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
        // At most the first 120 apps get menu entries; any later in the list cannot be picked from
        // this menu.
        apps.take(120).forEach { app ->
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
