/*
 * Shows the saved rules as a scrolling list of cards and drives two dialogs from state kept on the
 * screen. RulesScreen collects the rules flow from HomeViewModel. It remembers one holder for a
 * pending delete and one for the tools dialog. The list content writes these holders, and
 * RulesDialogs reads them to decide what to show. Deleting and switching rules go through the view
 * model, and every navigation goes through go with a route from Routes.
 */
package com.privarix.app.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privarix.app.R
import com.privarix.app.data.model.Rule
import com.privarix.app.ui.Routes

/**
 * The rules list: add a rule, open one to edit it, switch it on or off, long-press to delete it
 * (after a confirmation), and the tools (templates, variables, import/export, AI).
 */
@Composable
fun RulesScreen(
    go: (String) -> Unit,
    onBack: () -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    // collectAsState recomposes the screen each time the view model publishes a new list, so
    // added, deleted or switched rules appear without any refresh call.
    val rules by vm.rules.collectAsState()
    // Null means no delete is awaiting confirmation; plain remember keeps it across recompositions
    // but not across a configuration change.
    val deleting = remember { mutableStateOf<Rule?>(null) }
    val tools = remember { mutableStateOf(false) }
    Scaffold(topBar = ComposableSingletonsSectionsHome.rulesTopBar) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            content = RulesListContent(rules, { go(Routes.editRule()) }, { go(Routes.editRule(it)) }, deleting, tools),
        )
        // Placed inside the Scaffold content after the list so it shares the same holders; passing
        // onBack here makes the tools dialog show its back-home button.
        RulesDialogs(vm, deleting, tools, go, onBack)
    }
}

/**
 * The delete confirmation for the rule held in deleting, and the tools dialog while tools is set.
 * With onBack, the tools dialog also offers the way back home.
 */
@Composable
internal fun RulesDialogs(
    vm: HomeViewModel,
    deleting: MutableState<Rule?>,
    tools: MutableState<Boolean>,
    go: (String) -> Unit,
    onBack: (() -> Unit)? = null,
) {
    // Read once into a local so the null check smart-casts it and the confirm handler captures
    // this exact rule.
    val rule = deleting.value
    if (rule != null) {
        AlertDialog(
            onDismissRequest = RulesDeleteDismiss(deleting),
            text = ComposableSingletonsSectionsHome.deleteConfirmText,
            confirmButton = {
                TextButton(
                    onClick = RulesDeleteConfirm({ vm.deleteRule(it.id) }, rule, deleting),
                    modifier = Modifier.testTag("rule_delete_confirm"),
                    content = ComposableSingletonsSectionsHome.deleteLabel,
                )
            },
            dismissButton = { TextButton(onClick = RulesDeleteDismiss(deleting), content = ComposableSingletonsSectionsHome.cancelLabel) },
        )
    }
    // Reading tools.value subscribes this composable, so a write to the holder from the list opens
    // or closes the dialog on the next recomposition.
    if (tools.value) {
        val pick = ToolSelectAction(go, tools)
        AlertDialog(
            onDismissRequest = { setToolsShown(tools, false) },
            text = {
                Column {
                    TextButton(onClick = { pick(Routes.TEMPLATES) }, content = ComposableSingletonsSectionsHome.templatesLabel)
                    TextButton(onClick = { pick(Routes.VARIABLES) }, content = ComposableSingletonsSectionsHome.variablesLabel)
                    TextButton(onClick = { pick(Routes.IMPORT_EXPORT) }, content = ComposableSingletonsSectionsHome.importExportLabel)
                    TextButton(onClick = { pick(Routes.AI) }, content = ComposableSingletonsSectionsHome.aiLabel)
                }
            },
            confirmButton = {
                if (onBack != null) {
                    TextButton(onClick = { setToolsShown(tools, false); onBack() }, content = ComposableSingletonsSectionsHome.backHomeLabel)
                }
            },
        )
    }
}

/**
 * One rule of the list: its name and summary (trigger, actions, conditions) and its on/off switch.
 * A click opens it; a long press asks to delete it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RuleNameRow(
    rule: Rule,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    // remember compares the rule key by equality, so vm.summary runs again only for a changed
    // rule, not on every recomposition of the row.
    val summary = remember(rule) { vm.summary(rule) }
    val sep = stringResource(R.string.rules_sep)
    // Looked up here because stringResource is composable and cannot be called inside the
    // semantics block below, which is a plain lambda.
    val deleteLabel = stringResource(R.string.rules_delete)
    Card(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the text column takes clicks, so touching the switch never opens the editor or
            // asks to delete; the semantics entry gives accessibility services a long-press
            // action, named with the delete label, that calls the same onLongPress.
            Column(
                Modifier
                    .weight(1f)
                    .combinedClickable(onClick = onClick, onClickLabel = stringResource(R.string.rules_edit), onLongClick = onLongPress)
                    .semantics { onLongClick(deleteLabel, RuleNameRowLongPress(onLongPress)) }
            ) {
                Text(rule.name, style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.rules_trigger) + ": " + summary.trigger, style = MaterialTheme.typography.bodySmall)
                // ifEmpty swaps an empty list for a one-item list holding the no-actions string,
                // so the line never ends with a bare colon; the conditions line below does the
                // same.
                Text(
                    stringResource(R.string.rules_actions) + ": " +
                        summary.actions.ifEmpty { listOf(stringResource(R.string.rules_no_actions)) }.joinToString(sep),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    stringResource(R.string.rules_constraints) + ": " +
                        summary.constraints.ifEmpty { listOf(stringResource(R.string.rules_no_constraints)) }.joinToString(sep),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The rule's name is appended so each switch in the list has its own spoken
            // description rather than the same bare label.
            val stateLabel = stringResource(R.string.rules_enabled) + " " + rule.name
            // checked follows rule.enabled, so the switch changes on screen only when an updated
            // rule arrives through the rules flow after toggleRule.
            Switch(
                checked = rule.enabled,
                onCheckedChange = { vm.toggleRule(rule.id, it) },
                modifier = Modifier.testTag("rule_enabled_" + rule.id).semantics { contentDescription = stateLabel },
            )
        }
    }
}
