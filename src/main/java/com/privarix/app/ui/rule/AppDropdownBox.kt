/*
 * Draws the app picker as a read-only field anchored to an exposed dropdown menu filled by
 * AppItemsMenu. Small helper objects supply the ignored edit callback, the trailing arrow and the
 * dismiss action. Picking an app writes param and label and clears appExpanded, and the field then
 * recomposes to show the new label.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.util.InstalledApp

@OptIn(ExperimentalMaterial3Api::class)
internal class AppDropdownBox(
    private val label: MutableState<String>,
    private val appExpanded: MutableState<Boolean>,
    private val apps: List<InstalledApp>,
    private val param: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        // A blank label, including a whitespace-only one such as "  ", shows the pick_app
        // placeholder instead.
        val display = label.value.ifBlank { stringResource(R.string.pick_app) }
        TextField(
            value = display,
            onValueChange = AppFieldChange,
            modifier = with(scope) { Modifier.menuAnchor() }.fillMaxWidth(),
            readOnly = true,
            trailingIcon = { AppDropdownTrailingIcon(appExpanded)() },
        )
        // The menu is open only while appExpanded is true, and every action here or in the items
        // closes it by setting that flag to false.
        scope.ExposedDropdownMenu(
            expanded = appExpanded.value,
            onDismissRequest = AppDropdownDismiss(appExpanded),
        ) {
            AppItemsMenu(
                apps = apps,
                param = param,
                label = label,
                appExpanded = appExpanded,
            )(this)
        }
    }
}
