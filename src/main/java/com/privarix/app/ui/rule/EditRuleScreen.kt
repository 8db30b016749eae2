package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.data.model.ConditionLogic
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.DeviceCondition
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.Variable
import com.privarix.app.util.InstalledApp
import com.privarix.app.util.conditionLabel
import com.privarix.app.util.conditionSummary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton

@Composable
private fun ActionConditionsDialog(
    action: GestureAction,
    list: List<InstalledApp>,
    onDismiss: () -> Unit,
    onAdd: (ConditionType, String, Int) -> Unit,
    onRemove: (Int) -> Unit,
    onGroupLogic: (Int, ConditionLogic) -> Unit,
    onTopLogic: (ConditionLogic) -> Unit,
    onAddGroup: () -> Unit,
    onRemoveGroup: (Int) -> Unit,
    ruleNamed: Boolean = true,
    onAddFull: (DeviceCondition, Int) -> Unit = { _, _ -> },
    localVars: List<Variable> = emptyList(),
) {
    // Holds the group that the type picker is adding to, and null while the picker is closed.
    var pickerGroup by remember { mutableStateOf<Int?>(null) }
    // Holds the type and group waiting for a value editor, and null when no editor is open.
    var inputType by remember { mutableStateOf<Pair<ConditionType, Int>?>(null) }
    val conditions = action.resolvedConditions()
    val groupCount = action.groupCount()
    val spec = action.conditionSpec()
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.action_conditions_title_for, action.title(context))) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(stringResource(R.string.action_conditions_hint), style = MaterialTheme.typography.bodySmall)
                // When the rule has no name, the message is shown in the error colour instead of
                // the primary colour.
                Text(
                    stringResource(
                        if (ruleNamed) R.string.conditions_autosaved else R.string.conditions_need_name
                    ),
                    color = if (ruleNamed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The summary is built from the whole spec and is hidden when the action has no
                // conditions at all.
                if (conditions.isNotEmpty()) {
                    Text(
                        stringResource(R.string.logic_summary, conditionSummary(spec)(context)),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The logic between groups only means something with two or more groups, so the
                // selector is shown only then.
                if (groupCount > 1) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        stringResource(R.string.logic_between_groups),
                        modifier = Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleSmall,
                    )
                    LogicSelector(action.topLogic(), onTopLogic)
                }
                for (g in 0 until groupCount) {
                    HorizontalDivider(Modifier.padding(vertical = 4.dp))
                    // With a single group there is no group header, so that group cannot be
                    // removed from here.
                    if (groupCount > 1) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                stringResource(R.string.group_title, g + 1),
                                modifier = Modifier.weight(1f).semantics { heading() },
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // g is the zero-based group index, while the title shows g + 1, so the
                            // second group is labelled 2 and removes index 1.
                            IconButton({ onRemoveGroup(g) }) {
                                Text("✕", color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                    Text(stringResource(R.string.logic_in_group), style = MaterialTheme.typography.labelMedium)
                    LogicSelector(action.logicOfGroup(g)) { onGroupLogic(g, it) }
                    // indice na lista completa, usado para remover a condicao
                    val groupConds = conditions.withIndex().filter { it.value.group == g }
                    if (groupConds.isEmpty()) {
                        Text(stringResource(R.string.no_conditions), style = MaterialTheme.typography.bodyMedium)
                    }
                    // idx comes from the full conditions list and not from groupConds, so it is
                    // the position onRemove expects.
                    groupConds.forEach { (idx, c) ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(conditionLabel(c)(context))
                                // Limited types get an extra note under their label, and nothing
                                // else about them changes.
                                if (c.type.limited) {
                                    Text(
                                        stringResource(R.string.condition_limited),
                                        color = MaterialTheme.colorScheme.tertiary,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                            IconButton({ onRemove(idx) }) {
                                Text("✕", color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                    // The picker opens for this loop's group, so the new condition lands in group
                    // g.
                    TextButton({ pickerGroup = g }, Modifier.fillMaxWidth()) {
                        Text("  + " + stringResource(R.string.action_add_condition))
                    }
                }
                Spacer(Modifier.height(8.dp))
                TextButton(onAddGroup, Modifier.fillMaxWidth()) {
                    Text("+")
                }
                Text(stringResource(R.string.add_group_hint), style = MaterialTheme.typography.labelSmall)
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.back)) } },
    )
    pickerGroup?.let { g ->
        PickConditionDialog(list, { pickerGroup = null }, { type, param ->
            if (type == ConditionType.VARIABLE || type == ConditionType.TIME_RANGE) inputType = type to g
            else onAdd(type, param, g)
            // This runs for both branches, so the picker always closes once a choice is made. For
            // the two editor types, only inputType keeps the dialog flow going.
            pickerGroup = null
        })
    }
    // variavel/horario: editor com valor antes de adicionar.
    inputType?.let { (type, g) ->
        ConditionInputDialog(type, localVars, { inputType = null },
            { c -> onAddFull(c, g); inputType = null })
    }
}

@Composable
private fun LogicSelector(logic: ConditionLogic, onChange: (ConditionLogic) -> Unit) {
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(logic == ConditionLogic.AND, { onChange(ConditionLogic.AND) })
        Text(stringResource(R.string.logic_all), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.width(10.dp))
        RadioButton(logic == ConditionLogic.OR, { onChange(ConditionLogic.OR) })
        Text(stringResource(R.string.logic_any), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun PickConditionDialog(
    list: List<InstalledApp>,
    onClose: () -> Unit,
    onPick: (ConditionType, String) -> Unit,
) {
    var params by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<ConditionType?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text(
                stringResource(
                    if (params) R.string.editor_condition_param_title
                    else R.string.editor_condition_type_title
                )
            )
        },
        text = {
            val ctx = LocalContext.current
            if (params) {
                // selected is assigned in the same click that sets params to true, so it is
                // non-null whenever this branch runs. Going back only clears params, so selected
                // keeps the last type.
                ConditionParamField(selected!!, list) { onPick(selected!!, it) }
            } else {
                Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState())) {
                    ConditionCategory.entries.forEach { cat ->
                        Text(
                            cat.labelRes()(ctx),
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                        )
                        // UNSUPPORTED is never offered. Each category lists only its own types, in
                        // enum order.
                        ConditionType.entries.filter { it != ConditionType.UNSUPPORTED && it.category == cat }
                            .forEach { t ->
                                TextButton({ selected = t; params = true }) {
                                    Text(conditionLabel(DeviceCondition(t))(ctx))
                                }
                            }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(if (params) { { params = false } } else onClose) {
                Text(stringResource(R.string.back))
            }
        },
    )
}

@Composable
private fun ConditionParamField(
    type: ConditionType,
    list: List<InstalledApp>,
    onConfirm: (String) -> Unit,
) {
    // Range types start with a filled-in range rather than an empty string. That way the field is
    // not blank and the continue button is enabled from the first frame.
    var value by remember { mutableStateOf(if (type.isRange()) "05:00-23:00" else "") }
    if (type.isBoolean()) {
        // Any value other than "false" reads as on, including the initial empty string, so the
        // switch starts checked. onConfirm runs only from onCheckedChange, that is, only when the
        // switch is flipped.
        val on = value != "false"
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.bool_when), modifier = Modifier.weight(1f))
            Switch(checked = on, onCheckedChange = {
                value = if (it) "true" else "false"
                onConfirm(value)
            })
            Text(
                stringResource(if (on) R.string.bool_yes else R.string.bool_no),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        // Boolean types stop here and never reach the list picker or the text field below.
        return
    }
    when {
        // List types confirm on every pick, with no separate continue step.
        type.isList() -> InstalledAppPicker(
            label = stringResource(type.titleRes),
            list, value, { value = it; onConfirm(it) }, Modifier.fillMaxWidth())
        else -> {
            // The keyboard type is chosen from the type's raw parameter and the current value.
            val kb = conditionKeyboard(type.rawParam, value)
            OutlinedTextField(
                value, { value = it }, Modifier.fillMaxWidth(),
                singleLine = true, label = { Text(stringResource(type.titleRes)) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = kb, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    if (value.isNotBlank()) { onConfirm(value) }
                }))
            // Blank input is rejected in both the Done action and the button. The button is also
            // disabled while the value is blank.
            Button(
                { if (value.isNotBlank()) onConfirm(value) },
                Modifier.fillMaxWidth().padding(top = 8.dp),
                enabled = value.isNotBlank(),
            ) { Text(stringResource(R.string.conditions_continue)) }
        }
    }
}
