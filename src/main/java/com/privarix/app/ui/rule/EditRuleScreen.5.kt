package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.data.model.ConditionLogic
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.VolumeSequence

// ── Components ────────────────────────────────────────────────────────────────

// Delay chips, laid out three per row; 0 means "no delay"
@Composable
private fun FlowChips(values: List<Long>, selected: Long, onPick: (Long) -> Unit) {
    // Partial windows are kept, so seven values give rows of 3, 3 and 1 rather than dropping the
    // last chip.
    values.windowed(3, 3, true).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            row.forEach { v ->
                FilterChip(
                    selected = selected == v,
                    onClick = { onPick(v) },
                    label = {
                        Text(
                            if (v == 0L) stringResource(R.string.delay_none)
                            else stringResource(R.string.delay_chip, v.toInt())
                        )
                    },
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GestureDropdown(
    selected: GestureType,
    sequence: List<Int>,
    onSelect: (GestureType) -> Unit,
    onSequence: (List<Int>) -> Unit,
    onCustomSequence: () -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // A recorded volume sequence is shown by its spoken name followed by its arrows
    val value = if (selected == GestureType.VOLUME_SEQUENCE && sequence.isNotEmpty()) {
        stringResource(R.string.g_vol_seq_named, VolumeSequence.spoken(ctx, sequence)) +
            "  " + VolumeSequence.arrows(sequence)
    } else {
        stringResource(selected.labelRes)
    }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // Read-only with an empty change handler: the field only displays the choice and opens the
        // menu.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
        )
        // Closing on dismiss keeps the local expanded flag in step with the menu when the user
        // taps outside it.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            GestureType.entries.forEach { type ->
                DropdownMenuItem(
                    text = { Text(stringResource(type.labelRes)) },
                    onClick = {
                        expanded = false
                        if (type == GestureType.VOLUME_SEQUENCE) onCustomSequence() else onSelect(type)
                    },
                )
            }
        }
    }
}

@Composable
private fun LogicSelector(selected: ConditionLogic?, onSelect: (ConditionLogic) -> Unit) {
    Column(Modifier.selectableGroup()) {
        ConditionLogic.entries.forEach { l ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected = selected == l, role = Role.RadioButton, onClick = { onSelect(l) })
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so the whole row's selectable handles the tap; a second handler
                // on the button would give two click targets and announce the control twice.
                RadioButton(selected = selected == l, onClick = null)
                Text(stringResource(l.labelRes), modifier = Modifier.padding(start = 8.dp))
            }
        }
        // Stored logic value that no longer maps to a known entry
        if (selected == null) {
            Text(
                stringResource(R.string.logic_unknown),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
