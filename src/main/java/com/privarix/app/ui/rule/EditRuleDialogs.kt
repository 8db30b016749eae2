/*
 * Builds the Compose dialogs and sheets used to edit one rule action: its condition groups and
 * logic, its type and parameters, its delay, its trigger gesture and a custom volume-key sequence.
 * Each dialog keeps its in-progress edits in remembered Compose state and reports them only
 * through the callbacks it is given, so the caller owns the stored action and decides when a
 * dialog closes. Adding a condition runs as a chain: the conditions dialog opens a type picker,
 * the picker collects a parameter or defers to a value editor, and the result reaches the caller
 * through onAdd or onAddFull. The action editor pairs a shared param and label with a per-type
 * editor, and it launches the contact picker and the permission requests from its own result
 * callbacks. Two suspend helpers at the end run an action for testing, either ignoring its
 * conditions or only after evaluating them, and report the outcome by toast, in the returned
 * result or in the dispatch log.
 */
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
import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.MutableState
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.core.content.ContextCompat
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.Rule
import com.privarix.app.edition.Edition
import com.privarix.app.util.AppActivities
import com.privarix.app.util.ContactsHelper
import com.privarix.app.util.PickedContact
import com.privarix.app.util.YouTubePlay
import androidx.compose.material3.Slider
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import kotlin.math.roundToLong
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.FilterChip
import androidx.compose.ui.semantics.Role
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.VolumeSequence
import androidx.compose.material3.OutlinedButton
import android.provider.ContactsContract
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.material3.TextField
import androidx.compose.runtime.LaunchedEffect
import com.privarix.app.util.UiInteraction
import kotlin.math.roundToInt
import com.privarix.app.util.ActionExecutor
import com.privarix.app.util.ConditionEvaluator
import com.privarix.app.util.DispatchLog
import com.privarix.app.util.L10n
import com.privarix.app.util.SayOnce
import com.privarix.app.util.logicDescription
import com.privarix.app.util.txt

/**
 * Shows an action's conditions grouped by group index, with a logic selector per group and one
 * between groups. It never changes the action itself: each add, remove or logic change goes to the
 * caller, and the lists shown here are read again from action on the next recomposition. Adding a
 * condition opens PickConditionDialog for a chosen group, and for variable and time-range types it
 * then opens ConditionInputDialog before onAddFull runs. ruleNamed only switches the status
 * message, and localVars goes only to the value editor.
 */
@Composable
internal fun ActionConditionsDialog(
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
    // All three values come from the action passed in, so this dialog shows whatever the caller
    // stored after handling a callback. No local copy of the conditions exists.
    val conditions = action.resolvedConditions()
    val groupCount = action.groupCount()
    val spec = action.conditionSpec()
    // The label and summary helpers return functions of a Context, so the ambient Context is read
    // here once and passed to them below.
    val context = LocalContext.current
    // The Back button calls the same onDismiss as tapping outside, because every edit has already
    // gone to the caller through a callback and there is nothing left to save.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.action_conditions_title_for, action.title(context))) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The general hint always shows first, above the autosave status and the summary.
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
                    // The summary comes from the whole spec, covering every group and the logic
                    // between groups, and not only from the flat conditions list.
                    Text(
                        stringResource(R.string.logic_summary, conditionSummary(spec)(context)),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The logic between groups only means something with two or more groups, so the
                // selector is shown only then.
                if (groupCount > 1) {
                    // The spacer separates the between-groups selector from the summary above it,
                    // and it is composed only when that selector is.
                    Spacer(Modifier.height(4.dp))
                    // The heading semantics let screen-reader users jump between the section
                    // titles in this dialog.
                    Text(
                        stringResource(R.string.logic_between_groups),
                        modifier = Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The current top-level logic is marked as selected. Picking another option
                    // calls onTopLogic, and the mark moves only once the caller passes in an
                    // updated action.
                    LogicSelector(action.topLogic(), onTopLogic)
                }
                // Groups are numbered from 0 up to groupCount minus 1. An index with no conditions
                // still gets a section, with its own logic selector and add button.
                for (g in 0 until groupCount) {
                    // A divider comes before every group, including the first, so the first group
                    // is set apart from the summary and the between-groups selector.
                    HorizontalDivider(Modifier.padding(vertical = 4.dp))
                    // With a single group there is no group header, so that group cannot be
                    // removed from here.
                    if (groupCount > 1) {
                        // The header row pairs the group title with a remove button. The title
                        // takes the spare width, so the button sits at the row's end.
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The weight on the title pushes the remove button to the far end of
                            // the row.
                            Text(
                                stringResource(R.string.group_title, g + 1),
                                modifier = Modifier.weight(1f).semantics { heading() },
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // g is the zero-based group index, while the title shows g + 1, so the
                            // second group is labelled 2 and removes index 1.
                            IconButton({ onRemoveGroup(g) }) {
                                // The glyph is drawn in the error colour to mark the button as a
                                // removal.
                                Text("✕", color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                    // This label and the selector below it appear even for a single group, so a
                    // lone group's internal logic can still be set.
                    Text(stringResource(R.string.logic_in_group), style = MaterialTheme.typography.labelMedium)
                    // The lambda fixes g, so a change in this selector reaches onGroupLogic with
                    // the group it belongs to.
                    LogicSelector(action.logicOfGroup(g)) { onGroupLogic(g, it) }
                    // indice na lista completa, usado para remover a condicao
                    val groupConds = conditions.withIndex().filter { it.value.group == g }
                    // A group with no conditions, for example one just added with onAddGroup,
                    // shows a placeholder in place of the rows.
                    if (groupConds.isEmpty()) {
                        // The placeholder shows only while this group is empty, and its add button
                        // stays below it.
                        Text(stringResource(R.string.no_conditions), style = MaterialTheme.typography.bodyMedium)
                    }
                    // idx comes from the full conditions list and not from groupConds, so it is
                    // the position onRemove expects.
                    groupConds.forEach { (idx, c) ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The weighted column takes the free width and leaves the remove
                            // button at the end of the row.
                            Column(Modifier.weight(1f)) {
                                // The label is built from the condition itself, so two conditions
                                // of the same type with different parameters show different
                                // labels.
                                Text(conditionLabel(c)(context))
                                // Limited types get an extra note under their label, and nothing
                                // else about them changes.
                                if (c.type.limited) {
                                    // The limited note is drawn in the tertiary colour and the
                                    // small label style, so it reads as an aside to the label
                                    // above it.
                                    Text(
                                        stringResource(R.string.condition_limited),
                                        color = MaterialTheme.colorScheme.tertiary,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                            // For example, with conditions [A(group 0), B(group 1), C(group 0)],
                            // group 0 shows A and C, and C's button calls onRemove(2), not 1.
                            IconButton({ onRemove(idx) }) {
                                // Each remove button shows this cross glyph in the error colour.
                                Text("✕", color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                    // The picker opens for this loop's group, so the new condition lands in group
                    // g.
                    TextButton({ pickerGroup = g }, Modifier.fillMaxWidth()) {
                        // The add button shows under each group's conditions, and its group index
                        // is recorded in pickerGroup.
                        Text("  + " + stringResource(R.string.action_add_condition))
                    }
                }
                // Extra space separates the last group from the add-group controls.
                Spacer(Modifier.height(8.dp))
                // onAddGroup is passed straight through. The new group appears once the caller's
                // action reports a larger groupCount.
                TextButton(onAddGroup, Modifier.fillMaxWidth(), content = AddGroupLabel)
                // The hint under the add-group button is always shown, whatever the number of
                // groups.
                Text(stringResource(R.string.add_group_hint), style = MaterialTheme.typography.labelSmall)
            }
        },
        confirmButton = { TextButton(onDismiss) { Text(stringResource(R.string.back)) } },
    )
    // The picker is composed outside the AlertDialog, so it stacks on top while the conditions
    // dialog stays open. For a boolean type, required is param != "false": the param "false" adds
    // a condition with required false, and "true" or any other value adds one with required true.
    pickerGroup?.let { g ->
        PickConditionDialog(list, { pickerGroup = null }, { type, param ->
            if (type == ConditionType.VARIABLE || type == ConditionType.TIME_RANGE) inputType = type to g
            else if (type.isBoolean()) onAddFull(DeviceCondition(type, required = param != "false"), g)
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

/**
 * Two-step chooser: it first lists every condition type by category, then shows
 * ConditionParamField for the chosen type. onPick receives the type and the parameter text and
 * does not close the dialog. Closing is left to onClose, which the caller also runs after a pick.
 */
@Composable
private fun PickConditionDialog(
    list: List<InstalledApp>,
    onClose: () -> Unit,
    onPick: (ConditionType, String) -> Unit,
) {
    // false shows the type list and true shows the parameter step. The title and the dismiss
    // button both switch on this flag.
    var params by remember { mutableStateOf(false) }
    // The type chosen in the list. It is set before params becomes true, and it is read with !! in
    // the parameter step.
    var selected by remember { mutableStateOf<ConditionType?>(null) }
    // There is no confirm button. The parameter step supplies its own continue control, and the
    // list step moves on with a tap on a type.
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
                // The height cap keeps the long type list inside the dialog, and the list scrolls
                // within that cap.
                Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState())) {
                    // Categories are shown in their enum order, each with a heading followed by
                    // its types.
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
                                    // Each type is labelled by building a DeviceCondition with
                                    // only the type set, so the label carries no parameter.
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
                // In the parameter step this button goes back to the type list. In the list step
                // it closes the picker through onClose.
                Text(stringResource(R.string.back))
            }
        },
    )
}

/**
 * Collects the parameter for one condition type and passes it to onConfirm as a string. Boolean
 * types use a switch that yields "true" or "false", list types use the installed-app picker, and
 * every other type uses a single-line text field. The value is local to this composable, so going
 * back to the type list and choosing again starts over from the default.
 */
@Composable
private fun ConditionParamField(
    type: ConditionType,
    list: List<InstalledApp>,
    onConfirm: (String) -> Unit,
) {
    // Range types start with a filled-in range rather than an empty string. That way the field is
    // not blank and the continue button is enabled from the first frame.
    var value by remember { mutableStateOf(if (type.isRange()) "05:00-23:00" else "") }
    // Boolean types are checked first, so a type that is boolean and also a list or range type
    // still gets the switch.
    if (type.isBoolean()) {
        // Any value other than "false" reads as on, including the initial empty string, so the
        // switch starts checked. onConfirm runs only from the continue button below, with the
        // switch's current state.
        val on = value != "false"
        // The row puts the question, the switch and its yes or no word on one line, with the
        // question taking the spare width.
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The question text takes the remaining width, which keeps the switch and its word at
            // the end of the row.
            Text(stringResource(R.string.bool_when), modifier = Modifier.weight(1f))
            // Toggling writes "true" or "false" into value, which moves the switch off the empty
            // initial string, so on is then taken from the real choice.
            Switch(checked = on, onCheckedChange = {
                value = if (it) "true" else "false"
            })
            // The word beside the switch follows on, so it updates on the same recomposition as
            // the switch.
            Text(
                stringResource(if (on) R.string.bool_yes else R.string.bool_no),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
        // The button sends the switch state as "true" or "false" and never the raw empty string,
        // so an untouched switch confirms "true".
        Button(
            { onConfirm(if (on) "true" else "false") },
            Modifier.fillMaxWidth().padding(top = 8.dp),
        ) { Text(stringResource(R.string.conditions_continue)) }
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
            // Done on the keyboard confirms just as the button does, so a single-line entry can be
            // finished without leaving the keyboard.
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

/**
 * Reads and writes the state holder directly; a null value clears the held conditions.
 */
private fun readConditions(state: MutableState<Pair<*, *>?>): Pair<*, *>? {
    // Returns the held pair as it is, and null when nothing is held.
    return state.value
}

/**
 * Replaces the held pair, and passing null clears it. Composables reading this state recompose
 * after the write.
 */
private fun writeConditions(state: MutableState<Pair<*, *>?>, value: Pair<*, *>?) {
    // Setting value on a MutableState schedules recomposition of every composable that reads it.
    state.value = value
}

/**
 * A null index means no item is selected.
 */
private fun readIndex(state: MutableState<Int?>): Int? {
    // Returns the current selection, and null when no item is selected.
    return state.value
}

/**
 * Writing null clears the selection. Any other value marks that index as selected.
 */
private fun writeIndex(state: MutableState<Int?>, value: Int?) {
    // Readers of this state recompose after the write.
    state.value = value
}

/** The sequence builder's buffered keys (VolumeSequence.UP / DOWN codes). */
internal fun sequenceKeys(state: MutableState<List<Int>>): List<Int> = state.value

/**
 * Options for one action, shown as a bottom sheet; each button only calls back and leaves closing
 * the sheet to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@androidx.compose.runtime.Composable
internal fun ActionOptionsSheet(
    action: GestureAction?,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onConditions: () -> Unit,
    onTest: () -> Unit,
    onTestWithConditions: () -> Unit,
    onDelete: () -> Unit,
    onAddInside: (() -> Unit)? = null,
) {
    // With no action there is nothing to show, so the sheet asks to be dismissed and renders
    // nothing; onDismiss may be called during composition.
    if (action == null) {
        // This call happens during composition on every frame that action is null, so the caller
        // should make onDismiss settle that state rather than run it repeatedly.
        onDismiss()
        // Returning before rememberModalBottomSheetState means a sheet state is remembered only
        // while an action is present.
        return
    }
    // Skipping the partial state makes the sheet open fully expanded, so every button is reachable
    // without a drag.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The Context is read here because action.title needs one to build the header text.
    val context: Context = LocalContext.current
    // A swipe down or a tap on the scrim reaches onDismissRequest, which is the same onDismiss
    // used for a null action.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        // Buttons are stacked top to bottom in the order they appear below, each filling the
        // width.
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header is the action's title, so the user sees which action these options apply
            // to.
            Text(
                text = action.title(context),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 8.dp)
            )

            // The "Add inside" button appears only when a callback is passed; callers that give
            // none get no button.
            onAddInside?.let { add ->
                Button(onClick = add, modifier = Modifier.fillMaxWidth(), content = AddInsideBlockLabel)
            }
            // Marker actions get no Edit or Conditions buttons, while Test, Test with conditions
            // and Delete show for every action.
            if (!action.type.isMarker()) {
                // Edit and Conditions are wrapped in separate checks on the same marker test, so
                // each can be moved or gated on its own.
                Button(onClick = onEdit, modifier = Modifier.fillMaxWidth()) {
                    Text("Edit")
                }
            }
            // This button shows under the same rule as Edit, so the two appear or are hidden
            // together.
            if (!action.type.isMarker()) {
                Button(onClick = onConditions, modifier = Modifier.fillMaxWidth()) {
                    Text("Conditions")
                }
            }
            // Test shows for every action, whatever its type.
            Button(onClick = onTest, modifier = Modifier.fillMaxWidth()) {
                Text("Test")
            }
            // This button and the plain Test button each call only their own callback. Which one
            // the caller maps to runActionTest or runConditionTest is decided by the caller.
            Button(onClick = onTestWithConditions, modifier = Modifier.fillMaxWidth()) {
                Text("Test with conditions")
            }
            // Delete is the last option and only calls onDelete. Nothing here asks for
            // confirmation.
            Button(onClick = onDelete, modifier = Modifier.fillMaxWidth()) {
                Text("Delete")
            }
            // Bottom space keeps the last button clear of the sheet's lower edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ───────────── Add / Edit Action dialog ─────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddOrEditActionDialog(
    apps: List<InstalledApp>,
    initial: GestureAction?,
    onDismiss: () -> Unit,
    onConfirm: (ActionDraft) -> Unit,
    rules: List<Rule> = emptyList(),
    localVars: List<Variable> = emptyList(),
) {
    // Reads the ambient Context once at the top level so the launcher callbacks and the settings
    // button below share it. Those callbacks run outside composition, where LocalContext cannot be
    // read.
    val context = LocalContext.current
    // type, param and label are the fields the editors below read and write. draft carries the
    // remaining fields, such as delayMs, and is merged with these three only at Save. A null
    // initial starts a new OPEN_APP action with an empty param and label.
    var type by remember { mutableStateOf(initial?.type ?: ActionType.OPEN_APP) }
    // The MutableState object is kept, alongside the delegated var, so it can be handed to
    // ActivityMenuItems and ContactsLoader. Writes through either path land in the same holder.
    val paramState = remember { mutableStateOf(initial?.param ?: "") }
    var param by paramState
    // For an existing action the label starts from displayLabel, which is also what the Save
    // button copies back unless the label is edited.
    val labelState = remember { mutableStateOf(initial?.displayLabel ?: "") }
    var label by labelState
    // draft is built from the whole initial action, so fields that no editor here touches pass
    // through unchanged to onConfirm.
    var draft by remember {
        mutableStateOf(initial?.let { ActionDraft.from(it) } ?: ActionDraft(type = ActionType.OPEN_APP))
    }
    // The app menu flag is declared outside the per-type branches, so OPEN_APP and APP_ACTIVITY
    // share it and its value survives a type switch.
    var appExpanded by remember { mutableStateOf(false) }

    // Set to true to show the in-app contact list composed after the main dialog.
    val showInAppContactsState = remember { mutableStateOf(false) }
    var showInAppContacts by showInAppContactsState
    // The contacts shown by the in-app list. It starts empty, so opening the list before anything
    // is loaded shows the no-contacts message.
    val contactListState = remember { mutableStateOf<List<PickedContact>>(emptyList()) }
    var contactList by contactListState
    // true after READ_CONTACTS is denied and false again after it is granted. It controls the
    // open-settings button in the CALL_CONTACT editor.
    var permissionHint by remember { mutableStateOf(false) }

    // The contact picker's result callback. When it gets no data, for example because the user
    // backed out, it returns early and leaves param and label as they were.
    val contactPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val contactData = result.data?.data ?: return@rememberLauncherForActivityResult
        // A picked URI can still fail to resolve to a contact. In that case param and label are
        // left as they were and only a short toast is shown.
        val contact = ContactsHelper.resolvePickedUri(context, contactData)
        // A failed resolution changes nothing in the draft, so an earlier chosen contact stays
        // selected.
        if (contact == null) {
            // The short toast is the only sign that reading the contact failed.
            Toast.makeText(context, context.getString(R.string.contact_read_failed), Toast.LENGTH_SHORT).show()
        } else {
            // The number becomes param, the value CALL_CONTACT stores, while the name is kept as
            // the visible label.
            param = contact.phoneNumber
            // The display name fills label, which the CALL_CONTACT editor shows next to the
            // number.
            label = contact.displayName
        }
    }

    // CALL_PHONE 权限请求
    val callPhonePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    // 应用内联系人权限请求结果
    val readContactsPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // The grant clears the settings-hint button. It then continues the same way as the
            // direct path in the CALL_CONTACT button, so a first-time grant lands in the picker
            // without a second tap.
            permissionHint = false
            // CALL_PHONE is requested after READ_CONTACTS is granted, and only when it is still
            // missing.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The result callback of this launcher is empty, so granting or denying CALL_PHONE
                // changes nothing in the dialog.
                callPhonePermission.launch(Manifest.permission.CALL_PHONE)
            }
            // The picker is launched with ContactsLoader as the failure fallback. If no app can
            // take the pick intent, that fallback runs, and it is given the holders of the in-app
            // list.
            launchContactPicker(context, contactPicker, ContactsLoader(context, contactListState, showInAppContactsState))
        } else {
            // A denial shows the settings shortcut under the Pick button, because the platform may
            // stop showing the permission prompt after repeated denials.
            permissionHint = true
            // The long toast explains why the picker did not open, while the settings button gives
            // a way to grant access.
            Toast.makeText(context, context.getString(R.string.contacts_perm_needed), Toast.LENGTH_LONG).show()
        }
    }

    // The title picks the add or the edit wording by whether initial is null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial == null) stringResource(R.string.add_action) else stringResource(R.string.edit_action)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // 操作类型选择
                var typeExpanded by remember { mutableStateOf(false) }
                // The type selector is a read-only field with a dropdown that lists every
                // ActionType.
                ExposedDropdownMenuBox(
                    expanded = typeExpanded,
                    onExpandedChange = { typeExpanded = it },
                ) {
                    // The field shows the current type's label. Being read-only with an empty
                    // change handler, it changes only through the menu below.
                    OutlinedTextField(
                        value = stringResource(type.labelRes),
                        onValueChange = {},
                        readOnly = true,
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = typeExpanded) },
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                    )
                    // The menu closes on an outside tap through onDismissRequest and after a pick
                    // through its own click handler.
                    ExposedDropdownMenu(
                        expanded = typeExpanded,
                        onDismissRequest = { typeExpanded = false },
                    ) {
                        // Picking a type clears param and label, because each type gives param its
                        // own format. A package name left over from OPEN_APP would be misread by
                        // APP_ACTIVITY, for example. The type is also written into draft so the
                        // delegated editors see it.
                        ActionType.values().forEach { option ->
                            DropdownMenuItem(
                                text = { Text(stringResource(option.labelRes)) },
                                onClick = {
                                    type = option
                                    draft = draft.copy(type = option)
                                    param = ""
                                    label = ""
                                    typeExpanded = false
                                },
                            )
                        }
                    }
                }
                // ── 参数编辑 UI ──
                when (type) {
                    // APP_ACTIVITY stores "package/class" in param. It is chosen in two steps:
                    // first an app, then one of that app's activities.
                    ActionType.APP_ACTIVITY -> {
                        // This Context is captured for the activity lookup and for
                        // ActivityMenuItems, both of which need one outside the plain composable
                        // calls.
                        val activityContext = LocalContext.current
                        // Seeds the package from an existing param of the form "pkg/cls". For
                        // "com.x/com.x.Main" this gives "com.x". A param with no '/' is taken
                        // whole as the package. The seed is read only on first composition, so
                        // later param changes don't reset it.
                        val activityPkgState = remember { mutableStateOf(param.substringBefore('/')) }
                        // The package is kept in its own state rather than read back from param,
                        // because param is empty between picking an app and picking an activity.
                        var activityPkg by activityPkgState
                        val activityExpandedState = remember { mutableStateOf(false) }
                        // Opened automatically after an app is picked, and passed as a holder so
                        // ActivityMenuItems can close it.
                        var activityExpanded by activityExpandedState
                        // Keyed on activityPkg so the activity list is reloaded only when a
                        // different app is chosen. A blank package gives an empty list and skips
                        // the lookup.
                        val activities = remember(activityPkg) {
                            // A blank package gives an empty list and no lookup runs.
                            if (activityPkg.isBlank()) emptyList()
                            else AppActivities.list(activityContext, activityPkg)
                        }
                        // 先选应用
                        ExposedDropdownMenuBox(
                            expanded = appExpanded,
                            onExpandedChange = { appExpanded = it },
                        ) {
                            // Shows the app's label when the package is in apps, and otherwise the
                            // raw package name, so a rule naming an uninstalled app still displays
                            // something.
                            OutlinedTextField(
                                value = apps.firstOrNull { it.packageName == activityPkg }?.label ?: activityPkg,
                                onValueChange = {},
                                readOnly = true,
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = appExpanded) },
                                modifier = Modifier.menuAnchor().fillMaxWidth(),
                            )
                            // The app list is the same apps list the OPEN_APP editor uses.
                            ExposedDropdownMenu(
                                expanded = appExpanded,
                                onDismissRequest = { appExpanded = false },
                            ) {
                                // Choosing an app clears any earlier activity and opens the
                                // activity menu at once. param stays empty until an activity is
                                // chosen, so saving in between stores an empty param.
                                apps.forEach { app ->
                                    DropdownMenuItem(
                                        text = { Text(app.label) },
                                        onClick = {
                                            activityPkg = app.packageName
                                            param = ""
                                            label = app.label
                                            appExpanded = false
                                            activityExpanded = true
                                        },
                                    )
                                }
                            }
                        }
                        // 再选该应用的活动
                        if (activityPkg.isNotBlank()) {
                            // The activity field appears only once a package is known, from an
                            // existing param or a fresh app choice.
                            ExposedDropdownMenuBox(
                                expanded = activityExpanded,
                                onExpandedChange = { activityExpanded = it },
                            ) {
                                // Shows only the class part of "pkg/cls". The "" default keeps the
                                // field empty while param has no '/', such as right after an app
                                // is picked.
                                OutlinedTextField(
                                    value = param.substringAfter('/', ""),
                                    onValueChange = {},
                                    readOnly = true,
                                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = activityExpanded) },
                                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                                )
                                // The menu lists the activities loaded for activityPkg. With an
                                // empty list it opens with no items.
                                ExposedDropdownMenu(
                                    expanded = activityExpanded,
                                    onDismissRequest = { activityExpanded = false },
                                ) {
                                    // ActivityMenuItems returns a function of the menu scope,
                                    // which is invoked here with this. It is given the state
                                    // holders themselves rather than their values, so anything it
                                    // writes through them shows up directly in these fields.
                                    ActivityMenuItems(
                                        activities, activityContext, apps, activityPkgState, paramState, labelState,
                                        activityExpandedState,
                                    )(this)
                                }
                            }
                        }
                        // Matches on the "/cls" suffix to find the chosen activity. When it is not
                        // exported, a hint is shown; the choice is still allowed.
                        val selectedAct = activities.firstOrNull { param.endsWith("/" + it.cls) }
                        // For param "com.x/com.x.Main", an activity whose cls is "com.x.Main"
                        // matches. If nothing matches, as right after picking an app, no hint is
                        // shown.
                        if (selectedAct != null && !selectedAct.exported) {
                            // The hint is informational only. Save stays available and param keeps
                            // the chosen activity.
                            Text(
                                stringResource(R.string.act_not_exported_hint),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }

                    // OPEN_APP stores only a package name in param, with the app's label kept for
                    // display.
                    ActionType.OPEN_APP -> {
                        // This box uses the same appExpanded flag as the app menu in the
                        // APP_ACTIVITY editor.
                        ExposedDropdownMenuBox(
                            expanded = appExpanded,
                            onExpandedChange = { appExpanded = it },
                        ) {
                            // OPEN_APP stores the package name in param and shows the app label
                            // here. A new action therefore shows an empty field until an app is
                            // picked.
                            OutlinedTextField(
                                value = label,
                                onValueChange = {},
                                readOnly = true,
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = appExpanded) },
                                modifier = Modifier.menuAnchor().fillMaxWidth(),
                            )
                            // Tapping outside closes the menu without changing param or label.
                            ExposedDropdownMenu(
                                expanded = appExpanded,
                                onDismissRequest = { appExpanded = false },
                            ) {
                                // Choosing an app sets param to its package name and label to its
                                // label, then closes the menu.
                                apps.forEach { app ->
                                    DropdownMenuItem(
                                        text = { Text(app.label) },
                                        onClick = {
                                            param = app.packageName
                                            label = app.label
                                            appExpanded = false
                                        },
                                    )
                                }
                            }
                        }
                    }

                    // CALL_CONTACT stores the phone number in param and the contact name in label,
                    // filled either by the system contact picker or by the in-app list.
                    ActionType.CALL_CONTACT -> {
                        // The hint stays visible above the Pick button whether or not a contact is
                        // already chosen.
                        Text(
                            stringResource(R.string.call_contact_hint),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // 选中的联系人标签
                        if (label.isNotBlank() && param.isNotBlank()) {
                            // The chosen contact is shown only when both name and number are
                            // present, so a half-filled draft shows nothing here.
                            Text("$label — $param", style = MaterialTheme.typography.bodyMedium)
                        }
                        // CALL_CONTACT asks for CALL_PHONE once READ_CONTACTS is held, so two prompts
                        // never overlap, without waiting for the answer and without gating the
                        // picker on it. The contact can be chosen either way.
                        Button(
                            onClick = {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                                    != PackageManager.PERMISSION_GRANTED &&
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                                    == PackageManager.PERMISSION_GRANTED
                                ) {
                                    // This runs only when READ_CONTACTS is already held. When it
                                    // is not, CALL_PHONE is asked for later, from the
                                    // READ_CONTACTS result callback.
                                    callPhonePermission.launch(Manifest.permission.CALL_PHONE)
                                }
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                                    == PackageManager.PERMISSION_GRANTED
                                ) {
                                    // READ_CONTACTS is already granted here, so the picker opens
                                    // directly. Otherwise the permission result callback opens it
                                    // once access is granted.
                                    launchContactPicker(context, contactPicker, ContactsLoader(context, contactListState, showInAppContactsState))
                                } else {
                                    // From here the readContactsPermission callback takes over. A
                                    // grant opens the picker, and a denial sets permissionHint and
                                    // shows a toast.
                                    readContactsPermission.launch(Manifest.permission.READ_CONTACTS)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.pick_contact)) }
                        // 权限被拒后提供跳转到应用设置的入口
                        if (permissionHint) {
                            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a Context
                            // that may not be an Activity.
                            TextButton(onClick = {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", context.packageName, null),
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }) { Text(stringResource(R.string.open_settings)) }
                        }
                    }

                    // DIAL_NUMBER takes a free-text number. The field does no format checking, so
                    // param holds exactly what was typed.
                    ActionType.DIAL_NUMBER -> {
                        // For DIAL_NUMBER and SHOW_TOAST, param and label hold the same text, so
                        // the label always matches the typed value.
                        OutlinedTextField(
                            value = param,
                            onValueChange = {
                                param = it
                                label = it
                            },
                            label = { Text(stringResource(R.string.phone_number_hint)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // SHOW_TOAST allows several lines, since singleLine is false, and the same
                    // text is stored in both param and label.
                    ActionType.SHOW_TOAST -> {
                        // The text typed here is what the toast will show, and it also serves as
                        // the action's label.
                        OutlinedTextField(
                            value = param,
                            onValueChange = {
                                param = it
                                label = it
                            },
                            label = { Text(stringResource(R.string.toast_text)) },
                            singleLine = false, modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // YT_PLAY keeps a search query and a video action inside one param. Both
                    // fields below read from splitParam and write through the put helpers.
                    ActionType.YT_PLAY -> {
                        // YT_PLAY packs two fields into one param. Each edit rebuilds param from
                        // an empty string, putting in the query and then the video action. Only
                        // the query becomes the label.
                        val (query, videoAction) = YouTubePlay.splitParam(param)
                        // Editing the query keeps the video action read from the same splitParam
                        // call, so the second field's content survives.
                        OutlinedTextField(
                            value = query,
                            onValueChange = {
                                val p = YouTubePlay.putQuery("", it)
                                val p2 = YouTubePlay.putVideoAction(p, videoAction)
                                param = p2
                                label = it
                            },
                            label = { Text(stringResource(R.string.yt_query_hint)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Editing the video action keeps the current query and leaves the label
                        // unchanged.
                        OutlinedTextField(
                            value = videoAction,
                            onValueChange = {
                                val p = YouTubePlay.putQuery("", query)
                                val p2 = YouTubePlay.putVideoAction(p, it)
                                param = p2
                            },
                            label = { Text(stringResource(R.string.yt_video_action)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The note under both fields is always shown for this type.
                        Text(
                            stringResource(R.string.yt_field_note),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // The UI interaction editor edits the whole draft, including mode, target,
                    // extra and timeout, and not only param.
                    ActionType.UI_INTERACTION -> {
                        // The editor is given the draft with the live param. Its result replaces
                        // draft and param together so both stay in step.
                        UiInteractionEditor(
                            draft.copy(param = param),
                            { d ->
                                draft = d
                                // param is copied out because the Save button builds its result
                                // from the local param, not from draft.param.
                                param = d.param
                            },
                            localVars,
                        )
                    }

                    else -> {
                        // 其余类型先交给 ActionParamFields；未处理时按是否需要 Shizuku 显示系统控制编辑或类型说明
                        val handled = ActionParamFields(
                            draft.copy(type = type, param = param, label = label),
                            apps,
                            rules,
                            localVars,
                        ) { d ->
                            draft = d
                            // ActionParamFields receives a draft that already carries the current
                            // type, param and label. The values it returns are copied back into
                            // param and label because Save overrides draft's own copies with
                            // these.
                            param = d.param
                            // As with param, the label must be copied out, or the Save button
                            // would write back the old label.
                            label = d.label
                        }
                        if (!handled) {
                            // Types that need Shizuku and that ActionParamFields did not handle get
                            // the Shizuku note and the system-action editor. Any other type has no
                            // parameters and only shows its name.
                            if (type.needsShizuku) {
                                Text(
                                    stringResource(R.string.needs_shizuku_note),
                                    color = MaterialTheme.colorScheme.tertiary,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // The Edition editor gets the same merged draft, and its result is
                                // written back the same way as ActionParamFields's.
                                Edition.SystemActionEditor(
                                    draft.copy(type = type, param = param, label = label),
                                ) { d ->
                                    draft = d
                                    // Copied out because the Save button builds its result from
                                    // the local param.
                                    param = d.param
                                    // Copied out for the same reason as param.
                                    label = d.label
                                }
                            } else {
                                // A type with no parameters shows only its own name, so the
                                // section is never blank.
                                Text(
                                    stringResource(type.labelRes),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
                // 本操作需要 Shizuku
                if (type.needsShizuku && type >= ActionType.SYS_LOCK) {
                    // The comparison uses the enum's declaration order, so this hint appears only
                    // for Shizuku types declared at or after SYS_LOCK in ActionType.
                    Hint(stringResource(R.string.needs_shizuku_note))
                }
                // 标记操作没有延迟编辑，其它类型都显示
                if (!type.isMarker()) {
                    // Marker types carry no delay, so the delay editor appears for every other
                    // type.
                    Divider(modifier = Modifier.padding(vertical = 4.dp))
                    // The delay is stored only in draft. Save copies draft, so the new delay is
                    // kept along with the merged type, param and label.
                    DelayEditor(draft.delayMs, { draft = draft.copy(delayMs = it) })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onConfirm(
                    draft.copy(
                        type = type,
                        param = param,
                        label = label,
                    )
                )
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ActionDialogCancelLabel) },
    )

    // ───── 应用内联系人选择器 ─────
    if (showInAppContacts) {
        // The in-app contact list opens on top of the action dialog. A tap sets param to the
        // number and label to the name, then closes the list. Dismissing it keeps the earlier
        // choice.
        AlertDialog(
            onDismissRequest = { showInAppContacts = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showInAppContacts = false }, content = ContactListCancelLabel)
            },
            title = PickContactLabel,
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // An empty list, for example when there are no contacts, shows a message and
                    // never an empty, untappable dialog.
                    if (contactList.isEmpty()) {
                        // The message takes the place of the list, and Cancel still closes the
                        // dialog.
                        Text(stringResource(R.string.no_contacts))
                    } else {
                        // Contacts are shown in the order they appear in contactList, and nothing
                        // is sorted here.
                        for (contact in contactList) {
                            // Each row is a full-width button showing both name and number, so
                            // contacts with the same name can be told apart.
                            TextButton(
                                onClick = {
                                    param = contact.phoneNumber
                                    label = contact.displayName
                                    showInAppContacts = false
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("${contact.displayName} — ${contact.phoneNumber}") }
                        }
                    }
                }
            },
        )
    }
}

/**
 * Edits a delay in milliseconds with a slider and preset chips, and reports every change through
 * onChange. Both controls produce values on a 100 ms grid from 0 to 5000. The value and title
 * strings are resolved first because the slider's semantics block cannot call stringResource.
 */
@Composable
private fun DelayEditor(
    delayMs: Long,
    onChange: (Long) -> Unit,
) {
    // The value is passed as an Int, so the delay string resource expects an integer placeholder.
    val valueText = stringResource(R.string.delay_value, delayMs.toInt())
    // This heading starts the delay section for screen-reader navigation.
    Text(
        stringResource(R.string.delay_title),
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleSmall,
    )
    // The hint sits between the heading and the current value.
    Text(
        stringResource(R.string.delay_hint),
        style = MaterialTheme.typography.bodySmall,
    )
    // The title is resolved again here, as a value the slider's semantics block can use as its
    // content description.
    val delayTitle = stringResource(R.string.delay_title)
    // The slider below announces the value, so this text is hidden from accessibility services.
    Text(
        valueText,
        modifier = Modifier.clearAndSetSemantics { },
        style = MaterialTheme.typography.bodyMedium,
    )
    // Range 0..5000 with 49 steps gives 51 stops, exactly 100 ms apart, so the slider's own ticks
    // match the snapping below.
    Slider(
        value = delayMs.toFloat(),
        onValueChange = remember(onChange) {
            { raw: Float ->
                // Snap to 100 ms steps.
                val snapped = (raw / 100f).roundToLong() * 100L
                // The raw float is rounded here as well, since a drag can report values between
                // ticks; for example 1234.6 becomes 12.346, rounds to 12, and gives 1200.
                onChange(snapped)
            }
        },
        valueRange = 0f..5000f,
        steps = 49,
        modifier = Modifier.semantics {
            // The slider is announced with the section title, so a screen reader names it even
            // though its visible label is a separate Text.
            contentDescription = delayTitle
            // The announced state is the same formatted text that is hidden above, so it is read
            // once, at the slider.
            stateDescription = valueText
        },
    )
    // Each preset lies on the 100 ms grid inside the slider's range, so choosing one puts the
    // slider exactly on a tick.
    FlowChips(
        listOf(0L, 200L, 500L, 1000L, 2000L, 5000L),
        delayMs,
        remember(onChange) { { value: Long -> onChange(value) } },
    )
}

// ── Components ────────────────────────────────────────────────────────────────

// Delay chips, laid out three per row; 0 means "no delay"
@Composable
private fun FlowChips(values: List<Long>, selected: Long, onPick: (Long) -> Unit) {
    // Partial windows are kept, so seven values give rows of 3, 3 and 1 rather than dropping the
    // last chip.
    values.windowed(3, 3, true).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is marked only when it equals delayMs exactly, so a delay of 300 ms, for
            // example, leaves every chip unmarked.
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

/**
 * A read-only dropdown for choosing the gesture that triggers a rule. The field shows either the
 * gesture's label or, for a recorded volume sequence, its name and arrows. The menu items come
 * from GestureDropdownMenu, which is given the callbacks and the expanded holder so it can report
 * a choice and close the menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GestureDropdown(
    selected: GestureType,
    sequence: List<Int>,
    onSelect: (GestureType) -> Unit,
    onSequence: (List<Int>) -> Unit,
    onCustomSequence: () -> Unit,
) {
    // The holder is kept as an object, as well as through the delegated var, so it can be passed
    // into GestureDropdownMenu.
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState
    // The Context is captured for VolumeSequence.spoken and for GestureDropdownMenu, neither of
    // which reads LocalContext itself.
    val ctx = LocalContext.current
    // A recorded volume sequence is shown by its spoken name followed by its arrows
    val value = if (selected == GestureType.VOLUME_SEQUENCE && sequence.isNotEmpty()) {
        // Two spaces separate the spoken name from the arrow form, so both show in the one field.
        stringResource(R.string.g_vol_seq_named, VolumeSequence.spoken(ctx, sequence)) +
            "  " + VolumeSequence.arrows(sequence)
    } else {
        // Every other case, including VOLUME_SEQUENCE with an empty sequence, shows the gesture's
        // own label.
        stringResource(selected.labelRes)
    }
    // Tapping the field toggles expanded through onExpandedChange.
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
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            content = { GestureDropdownMenu(onCustomSequence, ctx, onSequence, expandedState, onSelect).invoke(this) },
        )
    }
}

/**
 * Radio list over every ConditionLogic entry. The whole row is the tap target, and a null
 * selection leaves every row unmarked and shows an error note below.
 */
@Composable
private fun LogicSelector(selected: ConditionLogic?, onSelect: (ConditionLogic) -> Unit) {
    // selectableGroup tells accessibility services that these rows form one single-choice set.
    Column(Modifier.selectableGroup()) {
        // Options follow the declaration order of ConditionLogic.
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
                // The padding separates the label from the radio button, and the label carries
                // each option's text.
                Text(stringResource(l.labelRes), modifier = Modifier.padding(start = 8.dp))
            }
        }
        // Stored logic value that no longer maps to a known entry
        if (selected == null) {
            // The note is drawn in the error colour, below all the options.
            Text(
                stringResource(R.string.logic_unknown),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * The M3 dialog hosting the volume-sequence builder. The keys are buffered
 * locally so confirming hands them to [onDone] in one go. Live preview and
 * validation come from [VolumeSequence.resolve].
 */
@Composable
internal fun SequenceBuilderDialog(
    initial: List<Int>,
    onDismiss: () -> Unit,
    onDone: (List<Int>) -> Unit,
) {
    // The buffer starts from initial and changes only inside this dialog. Dismissing drops the
    // edits, and only OK passes the buffer to onDone.
    val keysState = remember { mutableStateOf(initial) }
    // keysState is passed to the action factories below, so they read and write this same buffer.
    var keys by keysState
    // Resolve is skipped for an empty buffer, so null means "nothing entered yet". With null, no
    // hint is shown below the buttons and OK stays disabled, as it does for an Invalid result.
    val resolved = if (keys.isEmpty()) null else VolumeSequence.resolve(keys)
    // The Context is needed for VolumeSequence.spoken and is read once, outside the nested
    // lambdas.
    val ctx = LocalContext.current
    // Both dismiss paths, tapping outside and Cancel, call onDismiss and discard the buffer.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = SequenceDoneAction(onDone, keysState),
                enabled = resolved != null && resolved !is VolumeSequence.Resolved.Invalid,
            ) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = SequenceDialogCancelLabel)
        },
        title = { Text(stringResource(R.string.action_manage_sequence)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The hint shows 2 as the lower bound and VolumeSequence.MAX_LEN as the upper
                // bound. Only the upper bound is enforced here, by disabling the add buttons.
                Text(
                    stringResource(R.string.seq_custom_hint, 2, VolumeSequence.MAX_LEN),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The spoken form needs a Context, so ctx is captured outside the composable
                // lambdas.
                val current = if (keys.isEmpty()) stringResource(R.string.seq_empty)
                else VolumeSequence.spoken(ctx, keys)
                // The spoken form is wrapped in the current-sequence string, and that label
                // replaces the arrows' semantics.
                val currentLabel = stringResource(R.string.seq_current, current)
                // When the buffer is empty, the same empty label is used for the visible arrows
                // and the spoken label, so both describe the same state.
                val arrows = if (keys.isEmpty()) stringResource(R.string.seq_empty) else VolumeSequence.arrows(keys)
                // The arrows are read out as the spoken form of the sequence.
                Text(
                    arrows,
                    modifier = Modifier.fillMaxWidth().clearAndSetSemantics(SequenceCurrentSemantics(currentLabel)),
                    style = MaterialTheme.typography.headlineMedium,
                )

                // The add-up and add-down buttons share this row equally through weight(1f).
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Disabled once the sequence is full so the user
                    // gets immediate feedback that the cap was reached.
                    val full = keys.size >= VolumeSequence.MAX_LEN
                    // The labels are read here because stringResource is composable and cannot be
                    // called inside the semantics lambda. The buttons show only an arrow glyph, so
                    // these labels are what a screen reader announces.
                    val addUpLabel = stringResource(R.string.seq_add_up)
                    // Both labels are resolved before the buttons so they can be passed into the
                    // semantics factories as plain strings.
                    val addDownLabel = stringResource(R.string.seq_add_down)
                    // The up button appends to keysState through SequenceAddUpAction, and its
                    // accessible name comes from addUpLabel.
                    Button(
                        onClick = SequenceAddUpAction(keysState),
                        modifier = Modifier.weight(1f).semantics(properties = SequenceAddUpSemantics(addUpLabel)),
                        enabled = !full,
                    ) { Text("\u2191") }
                    // Each add appends to the end of the buffer, so the order of taps is the order
                    // of the stored sequence.
                    Button(
                        onClick = SequenceAddDownAction(keysState),
                        modifier = Modifier.weight(1f).semantics(properties = SequenceAddDownSemantics(addDownLabel)),
                        enabled = !full,
                    ) { Text("\u2193") }
                }

                // The backspace and clear buttons share one row, each taking half the width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Backspace removes only the last key. It is disabled when the buffer is
                    // empty, so dropLast never runs on an empty list.
                    OutlinedButton(
                        onClick = SequenceRemoveLastAction(keysState),
                        modifier = Modifier.weight(1f),
                        enabled = keys.isNotEmpty(),
                    ) { Text("\u232B") }
                    // Clear empties the buffer, which turns resolved back to null and disables OK.
                    OutlinedButton(
                        onClick = SequenceClearAction(keysState),
                        modifier = Modifier.weight(1f),
                        enabled = keys.isNotEmpty(),
                    ) { Text("\u2715") }
                }

                // At most one hint line is shown, taken from the resolve result. Existing names
                // the built-in action the keys already map to, and Invalid shows its reason in the
                // error color.
                resolved?.let {
                    // Each resolve outcome gets its own line and colour: neutral for a new
                    // sequence, primary for a built-in match, error for an invalid one.
                    when (it) {
                        is VolumeSequence.Resolved.Sequence ->
                            Text(
                                stringResource(R.string.seq_ok_hint),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        is VolumeSequence.Resolved.Existing ->
                            Text(
                                stringResource(
                                    R.string.seq_maps_existing,
                                    stringResource(it.type.labelRes),
                                ),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        is VolumeSequence.Resolved.Invalid ->
                            Text(
                                stringResource(it.reasonRes),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                    }
                }
            }
        },
    )
}

/**
 * Edits a UI interaction action: its mode, its target, any mode-specific text, and how long to
 * wait. Every change goes out as a new draft through onChange, and the caller keeps param in step.
 * mode and target fall back to "CLICK" and "FOCUS" for display, and those fallbacks are written
 * into the draft once on entry.
 */
@Composable
private fun UiInteractionEditor(
    draft: ActionDraft,
    onChange: (ActionDraft) -> Unit,
    localVars: List<Variable> = emptyList()
) {
    // Missing values fall back to a click on the focused element so the editor can render before
    // the defaults are stored.
    val mode = draft.mode ?: "CLICK"
    // With no stored target, the editor behaves as if the focused element were chosen.
    val target = draft.target ?: "FOCUS"
    // Store the defaults so the action always carries a mode and a target.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the editor enters composition, so the defaults are
        // stored at most once, based on the draft passed in at that time.
        if (draft.mode == null || draft.target == null) {
            // Only missing fields are filled, and an existing mode or target is kept as it is.
            onChange(draft.copy(mode = mode, target = target))
        }
    }
    // The heading marks the start of the mode choices for screen-reader navigation.
    Text(
        stringResource(R.string.ui_kind_title),
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleSmall
    )
    // The mode rows form one single-choice group for accessibility.
    Column(Modifier.selectableGroup()) {
        // Modes are listed in the order of UiInteraction.MODES, each labelled through modeLabel.
        UiInteraction.MODES.forEach { m ->
            RadioRow(stringResource(UiInteraction.modeLabel(m)), mode == m) {
                // Switching mode keeps extra, so text typed for TYPE is still in draft.extra after
                // a switch to READ_TEXT. There the next edit trims it and keeps at most 40
                // characters.
                onChange(draft.copy(mode = m, target = target))
            }
        }
    }
    // Modes other than TYPE, WAIT and READ_TEXT take no extra input.
    when (mode) {
        "TYPE" -> DynText(
            draft.extra ?: "",
            { onChange(draft.copy(mode = mode, target = target, extra = it)) },
            stringResource(R.string.ui_type_text),
            localVars
        )
        "WAIT" -> Hint(stringResource(R.string.ui_wait_mode_hint))
        "READ_TEXT" -> TextField(
            value = draft.extra ?: "",
            onValueChange = { onChange(draft.copy(mode = mode, target = target, extra = it.trim().take(40))) },
            label = { Text(stringResource(R.string.ui_read_text_hint)) },
            supportingText = { Text(stringResource(R.string.ui_read_text_help)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
    // This heading starts the target section, below any mode-specific input.
    Text(
        stringResource(R.string.ui_target_title),
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleSmall
    )
    // The two target rows form their own single-choice group, separate from the mode group.
    Column(Modifier.selectableGroup()) {
        // The focused-element option is selected when target is "FOCUS", which is also the
        // fallback when none is stored.
        RadioRow(stringResource(R.string.ui_target_focus), target == "FOCUS") {
            // Switching to FOCUS leaves param as it is, so switching back to TEXT shows the
            // earlier text again.
            onChange(draft.copy(mode = mode, target = "FOCUS"))
        }
        // This row is selected only when target is exactly "TEXT".
        RadioRow(stringResource(R.string.ui_target_text), target == "TEXT") {
            // Selecting TEXT reveals the param field below, which holds the text to look for.
            onChange(draft.copy(mode = mode, target = "TEXT"))
        }
    }
    // Only the TEXT target uses param. With FOCUS a hint is shown in place of the field.
    if (target == "TEXT") {
        // For the TEXT target, param holds the text that identifies the element. Edits go out with
        // the current mode and target included.
        TextField(
            value = draft.param,
            onValueChange = { onChange(draft.copy(param = it, mode = mode, target = target)) },
            label = { Text(stringResource(R.string.ui_target_text_hint)) },
            supportingText = { Text(stringResource(R.string.ui_target_text_help)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    } else {
        // The focus hint takes the place of the text field when the target is FOCUS.
        Text(stringResource(R.string.ui_focus_hint), style = MaterialTheme.typography.bodySmall)
    }
    // With no stored timeout the editor shows and edits 3 000 ms.
    val wait = draft.timeoutMs ?: 3_000L
    // The wait is formatted as an Int, so the string resource takes an integer placeholder.
    val tText = stringResource(R.string.ui_wait_value, wait.toInt())
    // The heading starts the wait section for screen-reader navigation.
    Text(
        stringResource(R.string.ui_wait_title),
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleSmall
    )
    // The title is resolved as a plain value so the slider's semantics block can use it.
    val tTitle = stringResource(R.string.ui_wait_title)
    // The visible value text is hidden from accessibility services because the slider already
    // announces it as its state, which avoids reading it twice.
    Text(
        tText,
        modifier = Modifier.clearAndSetSemantics { },
        style = MaterialTheme.typography.bodyMedium
    )
    // The slider spans 0 to 10 000 ms with 19 intermediate steps, giving 21 stops 500 ms apart;
    // the rounding in onValueChange matches those stops, so 1 240 ms becomes 1 000 and 1 260 ms
    // becomes 1 500.
    Slider(
        value = wait.toFloat(),
        // Snapped to half-second steps.
        onValueChange = { onChange(draft.copy(mode = mode, target = target, timeoutMs = (it / 500f).roundToInt() * 500L)) },
        valueRange = 0f..10_000f,
        steps = 19,
        modifier = Modifier.semantics {
            // The slider is announced with the wait title as its name.
            contentDescription = tTitle
            // The announced state is the same text that is hidden from accessibility above, so the
            // value is read only once.
            stateDescription = tText
        }
    )
    // The closing hint follows the slider and is always shown.
    Text(stringResource(R.string.ui_wait_hint), style = MaterialTheme.typography.bodySmall)
}

/**
 * Any exception from launching the picker, for example when no app handles the pick intent, is
 * reported through onFail instead of propagating.
 */
internal fun launchContactPicker(context: Context, launcher: ActivityResultLauncher<Intent>, onFail: () -> Unit) {
    // The launch call is the only thing inside try, so onFail runs only when starting the picker
    // throws.
    try {
        // Picking from the phone-number content URI lets the user choose one specific number
        // rather than a whole contact.
        launcher.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
    } catch (e: Exception) {
        // The exception is dropped, and the caller learns of the failure only through onFail.
        onFail()
    }
}

/**
 * Run the action once, ignoring its conditions, and report the result.
 * The toast is skipped while a screen reader is on.
 */
internal suspend fun runActionTest(context: Context, action: GestureAction): TestActionResult {
    // The application Context is used for execution, string lookup and the toast, so nothing here
    // holds the caller's Context.
    val app = context.applicationContext
    // The action is run through ActionExecutor.test, and its conditions are not evaluated first.
    val tested = ActionExecutor(app).test(action)
    // Counts conditions that exist but were bypassed; zero leaves the message without the skipped
    // note.
    val skipped = action.resolvedConditions().size
    // The prefix marks success or failure at the start of the toast text.
    val prefix = if (tested.ok) R.string.check_prefix else R.string.cross_prefix
    // The prefix resource formats the executor's message. Only the toast uses this combined text.
    var message = L10n.str(app, prefix, tested.message)
    // With conditions present, the prefixed message is wrapped once more. For example, an action
    // with two conditions still runs, and its toast also carries the skipped note.
    if (skipped > 0) message = L10n.str(app, R.string.test_toast_skipped, message)
    // With a screen reader on no toast is shown, so the caller gets the outcome only through the
    // returned result.
    if (!SayOnce.screenReaderOn(app)) {
        // L10n.ctx(app) supplies the Context for the toast, so it matches the Context used to
        // build the message.
        Toast.makeText(L10n.ctx(app), message, Toast.LENGTH_LONG).show()
    }
    // The returned message omits the check/cross prefix and skipped note; those go only into the
    // toast text.
    return TestActionResult(tested.ok, tested.message, skipped)
}

/**
 * Run the rule's own conditions, and run the action only if they pass.
 * Logs the attempt.
 */
internal suspend fun runConditionTest(context: Context, action: GestureAction): ConditionTestResult {
    // The application Context is used for both the evaluator and the executor.
    val app = context.applicationContext
    // A new evaluator is created for each test, so no earlier refresh carries over.
    val evaluator = ConditionEvaluator(app)
    // The spec holds both the conditions and the logic that combines them, and it is read once so
    // refresh and evaluate see the same spec.
    val spec = action.conditionSpec()
    // Refresh must come before evaluate so the checks read current values for exactly the
    // conditions in this spec.
    evaluator.refresh(spec.conditions)
    // Evaluation returns whether the spec is met, the individual checks and the failed ones, and
    // the result and the log entry below both use it.
    val evaluation = evaluator.evaluate(spec)
    // The action runs only when evaluation.met is true, and the result text depends on that run's
    // outcome.
    val result = if (evaluation.met) {
        // The action is run through the same test entry point as runActionTest.
        val tested = ActionExecutor(app).test(action)
        // A passed check followed by a failed run is reported with its own message, so a failed
        // execution is not confused with a condition block.
        txt(
            if (tested.ok) R.string.cond_test_ran else R.string.cond_test_exec_failed,
            tested.message,
        )
    } else {
        // When blocked, the action never runs; only the count of failed conditions is reported.
        txt(R.string.cond_test_not_run, evaluation.failed.size)
    }
    // The log label is DispatchLog's name for the action, which all three entry forms below use.
    val label = DispatchLog.actionName(action)
    // Three entry forms are chosen in order: no checks, met, then blocked.
    val entry = when {
        // An action with no conditions logs a plain entry, without logic or condition summary.
        evaluation.checks.isEmpty() -> txt(R.string.log_test_ran, label)
        // A met spec logs the logic description and a summary built from the actual checks, so the
        // log records the values that let the action through.
        evaluation.met -> txt(
            R.string.log_test_ran_logic,
            label,
            logicDescription(spec),
            conditionSummary(spec, evaluation.checks),
        )
        else -> txt(
            R.string.log_test_blocked_logic,
            label,
            conditionSummary(spec, evaluation.checks),
            DispatchLog.reasons(evaluation.failed),
        )
    }
    // Every attempt is logged, whether the action ran or was blocked.
    DispatchLog.add(entry)
    // The caller gets the full evaluation and the result text, while the log entry stays with
    // DispatchLog.
    return ConditionTestResult(evaluation, result)
}
