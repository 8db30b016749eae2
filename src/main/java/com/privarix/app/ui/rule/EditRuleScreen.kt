/*
 * Renders the rule editor, with a name field, gesture and trigger settings, a permission card, the
 * action list and optional advanced settings, all driven by the view model's state flow. Each
 * action row is indented by the depth that ProgramEdit.lines reports and names the blocks that
 * enclose it. Tapping a row opens an options sheet, and each choice sets one of several nullable
 * index states; each non-null index shows its own dialog below the scaffold. Dialogs look up
 * actions by index with getOrNull and clear the index when the action is gone. Tests run on a
 * composition-bound coroutine scope and write their results into state holders that open result
 * dialogs.
 */
package com.privarix.app.ui.rule

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.TriggerKind
import com.privarix.app.util.ActionSummary
import com.privarix.app.util.conditionSummary
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.repository.InstantTriggerPrefs
import com.privarix.app.engine.ProgramEdit
import com.privarix.app.engine.ProgramText
import com.privarix.app.ui.common.SwitchRow
import com.privarix.app.util.logicDescription
import com.privarix.app.util.logicLabel
import kotlinx.coroutines.launch
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextField
import com.privarix.app.data.model.ConditionType
import com.privarix.app.util.InstalledApp

/**
 * Draws one action as a clickable text column, optional up and down arrows and a trailing arrow
 * button, followed by a divider. depth sets the indent, and inside holds the types of the
 * enclosing blocks, shown as one joined label.
 */
@Composable
private fun ActionRow(
    index: Int,
    count: Int,
    action: GestureAction,
    onClick: () -> Unit,
    onMove: (Int) -> Unit,
    depth: Int = 0,
    inside: List<ActionType> = emptyList(),
) {
    // The count is read once and used twice: for the count label and to decide whether the logic
    // summary line appears.
    val condCount = action.resolvedConditions().size
    val ctx: Context = LocalContext.current
    val condLabel = stringResource(R.string.action_cond_count, condCount)
    val title = action.title(ctx)
    val optionsA11y = stringResource(R.string.action_options_for, title)
    // An empty list gives null, so no "inside" line is drawn. Otherwise the block labels are
    // joined with the translated separator, and stringResource works here because takeIf and let
    // are inline.
    val insideText = inside.takeIf { it.isNotEmpty() }?.let { list ->
        stringResource(
            R.string.inside_blocks,
            list.joinToString(stringResource(R.string.inside_sep)) { ctx.getString(it.labelRes) }
        )
    }

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .padding(start = (depth.coerceAtMost(6) * 16).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .clickable(onClickLabel = optionsA11y, role = Role.Button, onClick = onClick)
                    .padding(vertical = 4.dp),
        ) {
            Text(
                text = stringResource(R.string.action_numbered, index + 1, title),
                style = if (action.type.isBlock()) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyLarge,
            )
            if (insideText != null) {
                Text(
                    text = insideText,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }

            // The separator is only added when the details produced some text.
            val rowLine = buildString {
                append(ActionSummary.details(ctx, action))
                // For example, with empty details and two conditions the line is just the count
                // label; with details "X" it reads "X · " followed by the count label.
                if (condCount > 0) {
                    if (isNotEmpty()) append(" \u00b7 ")
                    append(condLabel)
                }
            }
            // The line is skipped entirely when there are neither details nor conditions.
            if (rowLine.isNotBlank()) {
                Text(rowLine, style = MaterialTheme.typography.bodySmall)
            }
            // delayLine may return null, and the extra line appears only when it returns text.
            ActionSummary.delayLine(ctx, action)?.let { last ->
                Text(last, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.tertiary)
            }

            // The logic summary is omitted when there are no conditions, and for action types
            // whose conditions serve as their test.
            if (condCount > 0 && !action.type.usesConditionsAsTest) {
                val logic = conditionSummary(action.conditionSpec())(ctx)
                Text(
                    stringResource(R.string.logic_summary, logic),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // Arrows appear only when there is more than one action. Up is disabled on the first row
        // and down on the last, and onMove gets -1 or +1 as the direction.
        if (count > 1) {
            IconButton(onClick = { onMove(-1) }, enabled = index > 0) {
                Icon(
                    Icons.Filled.KeyboardArrowUp,
                    contentDescription = stringResource(R.string.move_action_up, title),
                )
            }
            IconButton(onClick = { onMove(+1) }, enabled = index < count - 1) {
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = stringResource(R.string.move_action_down, title),
                )
            }
        }
        // Hidden from accessibility services; the clickable column already offers this action.
        IconButton(onClick = onClick, modifier = Modifier.clearAndSetSemantics { }) {
            // No description is set, because the button's semantics are cleared above.
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = LocalContentColor.current,
            )
        }
    }
    // The divider sits outside the Row, so it spans the full width regardless of indent.
    HorizontalDivider()
}

/** Trigger translatable labels. */
@StringRes
private fun TriggerKind.labelRes(): Int = when (this) {
    TriggerKind.GESTURE -> R.string.trigger_gesture
    TriggerKind.EVENT -> R.string.trigger_event
    TriggerKind.TOGGLE -> R.string.trigger_toggle
}

/**
 * Holds a key, a draft action and a condFor value; condFor defaults to null so the two-argument
 * form can be used.
 */
private data class ActionFormState(val key: String?, val draft: GestureAction?, val condFor: String? = null)

/** The editor's current state, read when a handler runs. */
internal fun editRuleState(state: State<EditRuleUiState>): EditRuleUiState = state.value

/**
 * Main editor screen. ruleId is passed to model.load, onDone runs once the state reports saved,
 * and model defaults to the screen's scoped view model.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditRuleScreen(ruleId: Long?, onDone: () -> Unit, model: EditRuleViewModel = viewModel()) {
    // The State object is kept alongside the delegate so RunRuleNowAction can read the latest
    // value when clicked, not a value captured during composition.
    val uiState = model.state.collectAsState()
    val state by uiState
    var showAddAction by remember { mutableStateOf(false) }
    // null = append at the end; else the index of the block the new action goes into
    var addInsideIndex by remember { mutableStateOf<Int?>(null) }
    // For each of these indexes, null means its sheet or dialog is closed. Only one is set at a
    // time through the options sheet handlers.
    var actionMenuIndex by remember { mutableStateOf<Int?>(null) }
    var editActionIndex by remember { mutableStateOf<Int?>(null) }
    var conditionsActionIndex by remember { mutableStateOf<Int?>(null) }
    // The State holder itself is passed to the test coroutine so it can publish the result; the
    // delegate below reads it to show the dialog.
    val testResultState = remember { mutableStateOf<TestActionResult?>(null) }
    var testResult by testResultState
    val condTestState = remember { mutableStateOf<ConditionTestResult?>(null) }
    var condTest by condTestState
    val ctx = LocalContext.current
    val testScope = rememberCoroutineScope()
    // Shared by the options sheet and the test-result dialog's condition button, so both run the
    // same coroutine with the same result holder.
    val runCondTest: (GestureAction) -> Unit = { action ->
        testScope.launch { RunConditionTestCoroutine(ctx, action, condTestState).run() }
    }
    // Keyed on ruleId, so the rule is reloaded whenever a different id is passed; a null id is
    // forwarded unchanged.
    LaunchedEffect(ruleId) { model.load(ruleId) }
    // Runs each time saved changes but calls onDone only when it becomes true.
    LaunchedEffect(state.saved) { if (state.saved) onDone() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { EditRuleTitle(ruleId).invoke() },
                navigationIcon = {
                    IconButton(onClick = SaveIfNamedAction(model, onDone)) { BackSavesIcon() }
                },
                actions = { EditRuleSaveButton(model, onDone)() },
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Editing the name also gates the bottom Save button, which is disabled while the name
            // is blank.
            OutlinedTextField(
                value = state.name,
                onValueChange = model::setName,
                modifier = Modifier.fillMaxWidth(),
                label = { RuleNameLabel() },
                singleLine = true
            )
            Text(
                stringResource(R.string.pick_gesture),
                Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium
            )
            // Kept as a State object so SequenceSelectedAction can close the builder after a
            // sequence is chosen.
            val showSequenceBuilderState = remember { mutableStateOf(false) }
            var showSequenceBuilder by showSequenceBuilderState
            GestureDropdown(state.gesture, state.sequence, model::setGesture, model::setSequence, { showSequenceBuilder = true })
            if (state.gesture == GestureType.VOLUME_SEQUENCE) {
                OutlinedButton(onClick = { showSequenceBuilder = true }, modifier = Modifier.fillMaxWidth(), content = SequenceEditLabel)
            }
            if (showSequenceBuilder) {
                // The builder starts from the existing sequence only when the gesture is already a
                // volume sequence; otherwise it starts empty.
                SequenceBuilderDialog(
                    if (state.gesture == GestureType.VOLUME_SEQUENCE) state.sequence else emptyList(),
                    { showSequenceBuilder = false },
                    SequenceSelectedAction(model, showSequenceBuilderState)
                )
            }
            val context = LocalContext.current
            // The prefs object is created once per composition, and enabled is read again on every
            // recomposition below.
            val prefs = remember { InstantTriggerPrefs(context) }
            TriggerConfigEditor(state.gesture, state.triggerConfig, state.apps, model::setTriggerConfig)
            if (state.gesture == GestureType.AS_APP) AsAppRulePanel(state.id, state.name)
            val needs = PermissionNeeds
            // Permission needs from the trigger and from the actions are concatenated into one
            // card.
            PermissionNeedsCard(needs.forTrigger(state.gesture, state.triggerConfig) + needs.forActions(state.actions))
            // Warns when an instant gesture is chosen while instant triggers are turned off in the
            // prefs.
            if (state.gesture.isInstant() && !prefs.enabled) {
                Text(
                    stringResource(R.string.instant_picker_disabled),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            SwitchRow(stringResource(R.string.enabled), state.enabled, "rule_enabled", model::setEnabled)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.actions),
                    Modifier.weight(1f).semantics { heading() },
                    style = MaterialTheme.typography.titleMedium
                )
                TextButton(onClick = { showAddAction = true }, content = AddActionLabel)
            }
            val program = ProgramEdit
            program.problem(state.actions, PlanProgramAction(FmdCore))?.let { (code, line) ->
                Hint(stringResource(R.string.program_problem, stringResource(ProgramText.INSTANCE.statusRes(code)), line + 1), true)
            }
            // Lines are matched to actions by index. A missing entry falls back to depth 0 and no
            // enclosing blocks.
            val lines = program.lines(state.actions)
            state.actions.forEachIndexed { i, action ->
                val line = lines.getOrNull(i)
                ActionRow(
                    i,
                    state.actions.size,
                    action,
                    { actionMenuIndex = i },
                    { to -> model.moveAction(i, to) },
                    line?.depth ?: 0,
                    (line?.parents ?: emptyList()).mapNotNull { idx -> state.actions.getOrNull(idx)?.type }
                )
            }
            if (state.actions.isNotEmpty()) {
                // Test run is offered only when the rule has at least one action.
                OutlinedButton(onClick = RunRuleNowAction(ctx, uiState), modifier = Modifier.fillMaxWidth()) {
                    Text("Test run")
                }
            }
            // Optional advanced features, hidden by default
            var more by rememberSaveable { mutableStateOf(false) }
            // more is saveable, so the advanced section stays open across configuration changes,
            // unlike the other dialog flags here.
            SwitchRow(stringResource(R.string.rule_more_options), more, "rule_more", { more = it })
            if (more) {
                RecorderCard { model.addRecorded(it) }
                LocalVarsEditor(state.localVars, model::setLocalVars)
                // The two flags tell the options editor whether any action is a shell action or a
                // notification reply.
                RuleOptionsEditor(
                    state.options,
                    state.actions.any { it.type == ActionType.SYS_SHELL },
                    state.actions.any { it.type == ActionType.NOTIF_REPLY },
                    model::setOptions
                )
            }
            Spacer(Modifier.height(8.dp))
            Button(onClick = model::save, modifier = Modifier.fillMaxWidth(), enabled = state.name.isNotBlank(), content = SaveLabel)
        }
    }
    // Passing null as the existing action puts the dialog in add mode.
    if (showAddAction) {
        AddOrEditActionDialog(
            state.apps,
            null,
            { showAddAction = false; addInsideIndex = null },
            { draft ->
                val inside = addInsideIndex
                // A non-null addInsideIndex, set from the options sheet, adds the draft inside
                // that block; otherwise it is appended. The index is cleared on both confirm and
                // dismiss so the next plain add appends.
                if (inside != null) model.addInside(inside, draft) else model.addAction(draft)
                showAddAction = false
                addInsideIndex = null
            },
            state.rules,
            state.localVars
        )
    }
    // The edit dialog is keyed by index and bound to it in the update callback.
    editActionIndex?.let { idx ->
        val action = state.actions.getOrNull(idx)
        if (action != null) {
            AddOrEditActionDialog(
                state.apps,
                action,
                { editActionIndex = null },
                { draft -> model.updateAction(idx, draft); editActionIndex = null },
                state.rules,
                state.localVars
            )
        } else {
            // If the action at that index no longer exists, the index is cleared during
            // composition, which triggers a recomposition without the dialog.
            editActionIndex = null
        }
    }
    actionMenuIndex?.let { idx ->
        val action = state.actions.getOrNull(idx)
        // Only block openers with a matching end can take actions inside them
        val onAddInside: (() -> Unit)? = if (ProgramEdit.matchingEnd(state.actions, idx) >= 0) {
            { actionMenuIndex = null; addInsideIndex = idx; showAddAction = true }
        } else {
            // A negative matchingEnd means no matching end was found, so the sheet gets no
            // add-inside callback.
            null
        }
        // The action passed here may be null when the index is stale; the test handlers below
        // re-read the action by index when clicked.
        ActionOptionsSheet(
            action,
            { actionMenuIndex = null },
            { actionMenuIndex = null; editActionIndex = idx },
            { actionMenuIndex = null; conditionsActionIndex = idx },
            {
                // The sheet is closed before the test is launched, and the result later opens its
                // own dialog through testResultState.
                actionMenuIndex = null
                state.actions.getOrNull(idx)?.let { a ->
                    testScope.launch { RunActionTestCoroutine(ctx, a, idx, testResultState).run() }
                }
            },
            {
                actionMenuIndex = null
                state.actions.getOrNull(idx)?.let { runCondTest(it) }
            },
            { model.removeAction(idx); actionMenuIndex = null },
            onAddInside
        )
    }
    // The result dialog's secondary button reruns the condition test on the action at
    // r.actionIndex, if that action still exists.
    testResult?.let { r ->
        AlertDialog(
            onDismissRequest = { testResult = null },
            confirmButton = { TextButton(onClick = { testResult = null }) { Text("OK") } },
            dismissButton = {
                TextButton(onClick = {
                    testResult = null
                    state.actions.getOrNull(r.actionIndex)?.let { runCondTest(it) }
                }) { Text("Test conditions") }
            },
            title = {
                Text(
                    if (r.ok) stringResource(R.string.test_action_ok_title)
                    else stringResource(R.string.test_action_fail_title)
                )
            },
            text = {
                Column {
                    Text(r.message)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (r.skippedConditions > 0) stringResource(R.string.test_action_conditions_skipped, r.skippedConditions)
                        else stringResource(R.string.test_action_conditions_none),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }
    // Shows the condition evaluation: the overall verdict, the logic in words, each group with its
    // checks, and finally the outcome text.
    condTest?.let { r ->
        val ev = r.eval
        AlertDialog(
            onDismissRequest = { condTest = null },
            confirmButton = { TextButton(onClick = { condTest = null }) { Text("OK") } },
            title = {
                Text(if (ev.met) stringResource(R.string.cond_test_passed) else stringResource(R.string.cond_test_blocked))
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // With no checks, only the no-conditions message and the outcome appear,
                    // because the group filter below then finds no groups.
                    if (ev.checks.isEmpty()) {
                        Text(stringResource(R.string.cond_test_no_conditions))
                    } else {
                        Text(
                            stringResource(R.string.logic_test_header, logicDescription(ev.spec)(ctx)),
                            style = MaterialTheme.typography.titleSmall
                        )
                        Text(
                            stringResource(R.string.logic_summary, conditionSummary(ev.spec, ev.checks)(ctx)),
                            Modifier.padding(bottom = 8.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Only groups that contain conditions are listed. A group header appears only
                    // when more than one group qualifies. Header numbers come from the group's
                    // position in groupLogic, so if groups 0 and 2 qualify, the headers read 1 and
                    // 3.
                    val groups = ev.spec.groupLogic.indices.filter { ev.groupHasConditions(it) }
                    for (gi in groups) {
                        if (groups.size > 1) {
                            Text(
                                stringResource(
                                    if (ev.groupMet[gi]) R.string.cond_group_met else R.string.cond_group_not_met,
                                    gi + 1,
                                    logicLabel(ev.spec.groupLogic[gi])(ctx)
                                ),
                                Modifier.padding(top = 6.dp),
                                style = MaterialTheme.typography.titleSmall
                            )
                        }
                        // Each check shows its pass or fail label followed by the current value it
                        // saw.
                        for (check in ev.checksOfGroup(gi)) {
                            Text(
                                stringResource(
                                    if (check.met) R.string.cond_check_met else R.string.cond_check_not_met,
                                    check.label(ctx)
                                ),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                stringResource(R.string.cond_current, check.current(ctx)),
                                Modifier.padding(bottom = 6.dp),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(r.outcome(ctx), style = MaterialTheme.typography.bodyMedium)
                }
            }
        )
    }
    // Every callback is bound to idx, so condition edits go to the action whose conditions dialog
    // was opened.
    conditionsActionIndex?.let { idx ->
        val action = state.actions.getOrNull(idx)
        if (action != null) {
            ActionConditionsDialog(
                action,
                state.apps,
                { conditionsActionIndex = null },
                { type, param, group -> model.addActionCondition(idx, type, param, group) },
                { ci -> model.removeActionCondition(idx, ci) },
                { gi, l -> model.setGroupLogic(idx, gi, l) },
                { l -> model.setTopLogic(idx, l) },
                { model.addConditionGroup(idx) },
                { gi -> model.removeConditionGroup(idx, gi) },
                state.name.isNotBlank(),
                { c, gi -> model.addActionConditionFull(idx, c, gi) },
                state.localVars
            )
        } else {
            // A stale index is cleared the same way as in the edit dialog.
            conditionsActionIndex = null
        }
    }
}

/**
 * Two-stage condition picker. The first stage lists the pickable condition types. Choosing
 * foreground app switches to an app-picker stage, and confirming there passes the selected app
 * through the helper to onPick. Every other type is reported at once with a null parameter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PickConditionDialog(
    apps: List<InstalledApp>,
    onDismiss: () -> Unit,
    onPick: (ConditionType, String?) -> Unit,
) {
    // Set when a foreground-app condition was chosen and an app still has to be selected.
    val pendingForegroundState = remember { mutableStateOf(false) }
    var pendingForeground by pendingForegroundState
    // These states are kept as objects so the helper handlers can read and change them.
    val appExpandedState = remember { mutableStateOf(false) }
    var appExpanded by appExpandedState
    val selectedAppState = remember { mutableStateOf<InstalledApp?>(null) }
    var selectedApp by selectedAppState

    // Returning after this dialog keeps the type list hidden while the app is being chosen.
    if (pendingForeground) {
        AlertDialog(
            onDismissRequest = PickConditionForegroundDismiss(pendingForegroundState),
            title = { Text(stringResource(R.string.dlg_pick_app)) },
            confirmButton = {
                TextButton(
                    onClick = PickConditionForegroundConfirm(onPick, selectedAppState, pendingForegroundState),
                    enabled = selectedApp != null,
                ) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = PickConditionForegroundDismiss(pendingForegroundState)) { Text(
                stringResource(
                    R.string.cancel,
                )
            ) } },
            text = {
                Column {
                    ExposedDropdownMenuBox(
                        expanded = appExpanded,
                        onExpandedChange = PickConditionAppExpandedChange(appExpandedState),
                    ) {
                        // The dropdown box's scope receiver is passed on so the helper can build
                        // its content inside that scope.
                        PickConditionAppDropdown(apps, selectedAppState, appExpandedState, this)
                    }
                }
            },
        )
        return
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.dlg_add_condition)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Only pickable entries are shown, in enum declaration order.
                ConditionType.entries.filter { it.pickable }.forEach { type ->
                    TextButton(
                        onClick = {
                            if (type == ConditionType.FOREGROUND_APP) {
                                pendingForeground = true
                            } else {
                                onPick(type, null)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(type.labelRes))
                    }
                }
            }
        },
    )
}

/**
 * Makes the whole row a single radio-button target. The RadioButton gets a null onClick so each
 * click is handled once, by the row.
 */
@Composable
internal fun RadioRow(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(text, Modifier.padding(start = 8.dp))
    }
}
