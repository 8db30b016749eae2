/*
 * Renders the app-choice step of an action editor from caller-owned states: the field names the
 * installed app matching the package state, and the menu lists all apps. Picking one moves
 * selection on to the activity menu.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import com.privarix.app.util.InstalledApp

/**
 * Action target-app picker: a read-only field showing the selected app, anchoring a
 * dropdown that lists the installed apps (trailing icon, no typing).
 */
internal class AppPickerBox(
    private val apps: List<InstalledApp>,
    private val pkg: MutableState<String>,
    private val appExpanded: MutableState<Boolean>,
    private val param: MutableState<String>,
    private val label: MutableState<String>,
    private val actExpanded: MutableState<Boolean>,
) {
    /** @param scope the enclosing dropdown menu box — anchors the app dropdown. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        val rawLabel = apps.firstOrNull { it.packageName == pkg.value }
        // With no matching package, such as before any pick, the field shows the pick-app string.
        val targetLabel = rawLabel?.label ?: stringResource(R.string.pick_app)

        // Input is ignored since the field is read-only; menuAnchor positions the dropdown against
        // it.
        OutlinedTextField(
            value = targetLabel,
            onValueChange = {},
            readOnly = true,
            modifier = with(scope) { Modifier.menuAnchor() }.fillMaxWidth(),
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = appExpanded.value) },
        )
        // Dismissal only collapses this menu; remember keeps one callback instance across
        // recompositions.
        scope.ExposedDropdownMenu(
            expanded = appExpanded.value,
            onDismissRequest = remember { { appExpanded.value = false } },
        ) {
            // One item per app in list order, each click lambda remembered per app.
            apps.forEach { app ->
                DropdownMenuItem(
                    text = {
                        Text(app.label)
                    },
                    onClick = remember(app) {
                        {
                            pkg.value = app.packageName
                            // Parameter and label describe the previous app's activity, so both
                            // are cleared to avoid pairing them with the new package.
                            param.value = ""
                            label.value = ""
                            appExpanded.value = false
                            // In the same click, this menu closes and the activity menu opens.
                            actExpanded.value = true
                        }
                    },
                )
            }
        }
    }
}
