package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.data.model.ConditionType
import com.privarix.app.util.InstalledApp

/**
 * This dialog offers the condition types that can be picked and reports the chosen type through
 * onPick, with a package name only for a foreground-app condition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PickConditionDialog(
    apps: List<InstalledApp>,
    onDismiss: () -> Unit,
    onPick: (ConditionType, String?) -> Unit,
) {
    // Set when a foreground-app condition was chosen and an app still has to be selected.
    var pendingForeground by remember { mutableStateOf(false) }
    var appExpanded by remember { mutableStateOf(false) }
    // The selection is kept in remember, so it survives cancelling the picker. The OK button stays
    // disabled until an app is chosen, so onPick never gets a null package for a foreground-app
    // condition.
    var selectedApp by remember { mutableStateOf<InstalledApp?>(null) }

    if (pendingForeground) {
        AlertDialog(
            onDismissRequest = { pendingForeground = false },
            title = { Text(stringResource(R.string.dlg_pick_app)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        selectedApp?.let { onPick(ConditionType.FOREGROUND_APP, it.packageName) }
                        pendingForeground = false
                    },
                    enabled = selectedApp != null,
                ) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { pendingForeground = false }) { Text(
                stringResource(
                    R.string.cancel,
                )
            ) } },
            text = {
                Column {
                    ExposedDropdownMenuBox(
                        expanded = appExpanded,
                        onExpandedChange = { appExpanded = it },
                    ) {
                        // The field is read-only and ignores typing, so its text only ever changes
                        // when a menu item is picked. It shows an empty string until then.
                        TextField(
                            value = selectedApp?.label ?: "",
                            onValueChange = {},
                            readOnly = true,
                            label = { Text(stringResource(R.string.app)) },
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth(),
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(appExpanded) },
                        )
                        ExposedDropdownMenu(expanded = appExpanded, onDismissRequest = { appExpanded = false }) {
                            apps.forEach { opt ->
                                DropdownMenuItem(
                                    text = { Text(opt.label) },
                                    onClick = {
                                        selectedApp = opt
                                        appExpanded = false
                                    },
                                )
                            }
                        }
                    }
                }
            },
        )
        // Only the app-picker dialog is shown while a foreground-app condition is pending;
        // returning here keeps the type list from also being shown. Cancelling or dismissing it
        // resets the flag, which brings the type list back.
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.dlg_add_condition)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Types whose pickable flag is false are never offered here. The list scrolls
                // because the number of pickable types is not bounded.
                ConditionType.entries.filter { it.pickable }.forEach { type ->
                    TextButton(
                        onClick = {
                            if (type == ConditionType.FOREGROUND_APP) {
                                // A foreground-app condition needs a package name, so the app
                                // picker opens first instead of calling onPick with null.
                                pendingForeground = true
                            } else {
                                // Every other pickable type is reported at once with a null
                                // argument.
                                onPick(type, null)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(type.label())
                    }
                }
            }
        },
    )
}

@Composable
private fun RadioRow(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The click is left null so that the whole row handles selection through selectable,
        // giving one touch target and one radio-button role for accessibility.
        RadioButton(selected = selected, onClick = null)
        Text(text, Modifier.padding(start = 8.dp))
    }
}
