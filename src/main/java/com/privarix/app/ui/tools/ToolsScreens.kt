/*
 * Compose screens for the tools area: import and export of rules, templates, and variables, all
 * drawn inside the shared ToolScaffold. ImportExportScreen keeps its state in remembered holders
 * and hands those holders, not their values, to launcher callbacks, button action objects and
 * helper jobs launched in the screen's coroutine scope. A file import, a settings import and a
 * backup restore each receive pendingState, and any non-null value there opens one preview dialog
 * whose confirm action gets the chosen conflict mode. VariablesScreen must initialise
 * VariableStore before reading its flow. issueText turns parser issues into display lines for that
 * preview.
 */
package com.privarix.app.ui.tools

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.PrivaRixApp
import com.privarix.app.data.model.Variable
import com.privarix.app.engine.MagicValues
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson
import com.privarix.app.engine.RuleJson.Code
import com.privarix.app.engine.RuleJson.Issue
import com.privarix.app.engine.RuleTemplates
import com.privarix.app.engine.VariableStore
import com.privarix.app.ui.rule.Announce
import com.privarix.app.ui.rule.ChoiceGroup
import com.privarix.app.ui.rule.Hint
import com.privarix.app.ui.rule.SectionTitle
import com.privarix.app.ui.rule.SpokenMessage
import com.privarix.app.ui.rule.VarEditDialog
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

// Tool screens: import/export, templates and variables, plus the scaffold
// they share.

// ============================================================ Import / export

/**
 * Rule sets as JSON files through the system file picker: export all rules or
 * single ones, import with a preview and a choice for name conflicts, a
 * settings file, and backups listed for restoring.
 */
@Composable
fun ImportExportScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The cast assumes the application object is a PrivaRixApp; under any other Application class
    // it throws ClassCastException when the screen is first composed.
    val app = ctx.applicationContext as PrivaRixApp
    val scope = rememberCoroutineScope()
    // Holds the parse result that is waiting for confirmation; while it is non-null the preview
    // dialog below is shown. The State itself goes to the jobs and actions so they can set it from
    // coroutines, while pending is only the delegated read.
    val pendingState = remember { mutableStateOf<RuleJson.Result?>(null) }
    val pending by pendingState
    // Starts at RENAME and keeps the user's pick for as long as the screen stays composed; the
    // preview only offers the choice when a name clash exists.
    val conflictState = remember { mutableStateOf(RuleIO.Conflict.RENAME) }
    val conflict by conflictState
    val status = remember { SpokenMessage() }
    val message by status
    // The backup list is read once, at first composition. Later changes can reach the screen only
    // through backupsState, which in this file is handed only to BackupAction.
    val backupsState = remember { mutableStateOf(RuleIO.backups(ctx)) }
    val backups by backupsState
    // Null until an export action sets it; the same holder goes to the export actions and to the
    // exporter job that runs after the picker returns.
    val exportIds = remember { mutableStateOf<List<Long>?>(null) }
    // With an empty initial list, the export-all button stays disabled and no per-rule buttons
    // appear until the repository flow emits.
    val rulesState = app.ruleRepository.observeAll().collectAsState(initial = emptyList())
    val rules by rulesState
    Announce(status)

    // CreateDocument hands back null when the user cancels the picker, so nothing is written in
    // that case. The job runs in the composition scope and is cancelled if the screen leaves
    // composition.
    val exporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(),
    ) { uri ->
        if (uri != null) scope.launch { importExportExporterJob(ctx, app, uri, exportIds, status) }
    }
    // OpenDocument also yields null on cancel; the importer job gets pendingState, which ties the
    // chosen file to the preview dialog.
    val importer = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) scope.launch { importExportImporterJob(app, uri, ctx, pendingState, status) }
    }

    // The settings file has its own pair of launchers, apart from the rule ones, so a settings
    // export never shares exportIds.
    val setExporter = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                importExportSetExporterJob(ctx, app, uri, status)
            }
        }
    }
    val setImporter = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            scope.launch {
                // A settings import also receives pendingState, so it can go through the same
                // preview dialog as a rule file.
                importExportSetImporterJob(app, uri, ctx, status, pendingState)
            }
        }
    }

    ToolScaffold(stringResource(R.string.import_export), onBack) {
        message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        SectionTitle(stringResource(R.string.settings_file_title))
        Hint(stringResource(R.string.settings_file_hint))
        Button(ExportSettingsAction(setExporter), Modifier.fillMaxWidth(), content = ToolsScreensComposables.exportSettingsLabel)
        Button(
            ImportSettingsAction(setImporter),
            Modifier.fillMaxWidth(),
            content = ToolsScreensComposables.importSettingsLabel,
        )
        HorizontalDivider()

        SectionTitle(stringResource(R.string.export_title))
        // Disabled while the rule list is empty, so there is never an export of zero rules from
        // this button.
        Button(
            ExportRulesAction(exporter, exportIds),
            Modifier.fillMaxWidth(),
            enabled = rules.isNotEmpty(),
            content = { ExportAllLabel(rulesState).invoke(this) },
        )
        // One button per rule exports just that rule.
        rules.forEach { rule ->
            OutlinedButton(
                ExportRuleAction(rule, exporter, exportIds),
                Modifier.fillMaxWidth(),
                content = { ExportRuleLabel(rule).invoke(this) },
            )
        }
        HorizontalDivider()

        SectionTitle(stringResource(R.string.import_title))
        Hint(stringResource(R.string.import_hint))
        Button(ImportRulesAction(importer), Modifier.fillMaxWidth(), content = ToolsScreensComposables.pickImportLabel)
        HorizontalDivider()

        SectionTitle(stringResource(R.string.backup_title))
        // This is read again on every recomposition and not cached. A value of 0 or below counts
        // as never backed up.
        val last = RuleIO.lastBackup(ctx)
        Hint(
            if (last > 0) {
                // The format uses the device's default locale and time zone, and last is taken as
                // epoch milliseconds, as Date expects.
                val date = DateFormat.getDateTimeInstance().format(Date(last))
                stringResource(R.string.backup_last, date)
            } else {
                stringResource(R.string.backup_never)
            },
        )
        Hint(stringResource(R.string.backup_hint, 7))
        Button(
            BackupAction(scope, app, ctx, status, backupsState),
            Modifier.fillMaxWidth(),
            content = ToolsScreensComposables.backupNowLabel,
        )
        // Each backup gets its own restore button. ParseFileAction receives pendingState, so a
        // restore is previewed in the same dialog as a picked file.
        backups.forEach { file ->
            OutlinedButton(
                ParseFileAction(scope, file, ctx, pendingState, status),
                Modifier.fillMaxWidth(),
                content = { RestoreFileLabel(file).invoke(this) },
            )
        }
    }

    // Both dismissing and cancelling run ClearPendingAction, which ends the preview without
    // importing anything.
    pending?.let { res ->
        AlertDialog(
            onDismissRequest = ClearPendingAction(pendingState),
            confirmButton = {
                // Nothing to apply when the file was unusable or held no valid rule.
                if (!res.fatal && res.rules.isNotEmpty()) {
                    // ConfirmImportAction is given conflictState, the holder rather than conflict,
                    // its current value.
                    TextButton(
                        onClick = ConfirmImportAction(res, scope, pendingState, app, ctx, conflictState, status),
                        content = ToolsScreensComposables.importConfirmLabel,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = ClearPendingAction(pendingState), content = ToolsScreensComposables.cancelLabel)
            },
            title = ToolsScreensComposables.importPreviewTitle,
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A fatal result shows only its issues: no summary, rule list or conflict
                    // choice.
                    if (res.fatal) {
                        res.issues.forEach {
                            Text(issueText(ctx, it), color = MaterialTheme.colorScheme.error)
                        }
                    } else {
                        Text(
                            stringResource(
                                R.string.import_summary,
                                res.rules.size,
                                res.rejected,
                            ),
                        )
                        // The existing names come from the live rule list and are compared
                        // exactly, with case counting. For example, with a rule "Night" already
                        // saved, an imported "Night" is marked as existing but "night" is not.
                        val existing = rules.map { it.name }.toSet()
                        res.rules.forEach { data ->
                            val name = if (data.name in existing) {
                                stringResource(R.string.import_exists, data.name)
                            } else {
                                data.name
                            }
                            // Falls back to the raw trigger string when RuleIO has no label
                            // resource for it, so unknown triggers still show something.
                            val trigger = RuleIO.triggerLabelRes(data.trigger)
                                ?.let { stringResource(it) } ?: data.trigger
                            Text(
                                "$name \u00b7 $trigger \u00b7 " +
                                    stringResource(R.string.action_count, data.actions.size),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (res.issues.isNotEmpty()) {
                            SectionTitle(stringResource(R.string.import_issues))
                            // At most 30 issues are listed; any beyond that are not shown in the
                            // preview.
                            res.issues.take(30).forEach {
                                Text(
                                    issueText(ctx, it),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // Only ask how to handle name clashes when there are any.
                        if (res.rules.any { it.name in existing }) {
                            // The selected key is conflict.name, so the option keys are spelled
                            // the same as the RuleIO.Conflict constants; a misspelled key would
                            // never show as selected.
                            ChoiceGroup(
                                stringResource(R.string.conflict_title),
                                listOf(
                                    "RENAME" to stringResource(R.string.conflict_rename),
                                    "SKIP" to stringResource(R.string.conflict_skip),
                                    "REPLACE" to stringResource(R.string.conflict_replace),
                                ),
                                conflict.name,
                                ConflictSelected(conflictState),
                            )
                        }
                    }
                }
            },
        )
    }
}

// ================================================================ Templates

/**
 * The templates tool: each entry turns a ready-made template into a rule and
 * opens it.
 */
@Composable
fun TemplatesScreen(onBack: () -> Unit, onOpenRule: (long: Long) -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as PrivaRixApp
    val scope = rememberCoroutineScope()
    // Only templates available on this device.
    val list = remember {
        // The filter runs once, inside remember, so template availability is not checked again
        // while the screen stays composed.
        RuleTemplates.ALL.filter { RuleTemplates.available(ctx, it) }
    }
    ToolScaffold(stringResource(R.string.templates), onBack) {
        Hint(stringResource(R.string.templates_hint))
        list.forEach { def ->
            Card(Modifier.fillMaxWidth()) {
                Button(
                    onClick = { scope.launch { onOpenRule(RuleTemplates.makeAction(def, ctx, app)) } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(RuleTemplates.text(ctx, def)) }
            }
        }
    }
}

// ----------------------------------------------------------------- scaffold

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolScaffold(
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The scaffold's inner padding is applied before the fixed 16dp margin, so content clears the
    // top bar. Because the Column scrolls vertically, content must not hold another vertically
    // scrolling layout of unbounded height, which Compose rejects.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ToolScaffoldTitle(title).Content() },
                navigationIcon = { ToolScaffoldBackButton(onBack).Content() },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            content()
        }
    }
}

// ---------------------------------------------------------------- variables

/**
 * Named variables, usable as {name} in action fields (see
 * engine/VariableStore), plus the list of built-in placeholders.
 */
@Composable
fun VariablesScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Load the store once before reading its flow.
    remember { VariableStore.init(ctx) }
    // collectAsState() without an initial value means VariableStore.flow is a StateFlow, so its
    // current list is shown at once.
    val vars by VariableStore.flow.collectAsState()
    // A non-null value opens the edit dialog for that variable, and setting it back to null closes
    // it.
    val editState = remember { mutableStateOf<Variable?>(null) }
    var edit by editState
    // When true, the dialog is opened with no variable, which is the add path.
    val addingState = remember { mutableStateOf(false) }
    var adding by addingState

    ToolScaffold(stringResource(R.string.variables), onBack) {
        Hint(stringResource(R.string.variables_hint))
        Button(VariablesAddAction(addingState), Modifier.fillMaxWidth(), content = ToolsScreensComposables.addVariableLabel)
        // The empty-list text is shown below the add button, which stays available.
        if (vars.isEmpty()) Text(stringResource(R.string.variables_empty))
        vars.forEach { variable ->
            Card(Modifier.fillMaxWidth()) {
                Text(variable.name, Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                Button(VariableEditAction(variable, editState), Modifier.fillMaxWidth()) {
                    VariableEditLabel(variable).Content()
                }
                OutlinedButton(VariableDeleteAction(variable), Modifier.fillMaxWidth()) {
                    VariableDeleteLabel(variable).Content()
                }
            }
        }

        // The built-in placeholders, in small print below.
        HorizontalDivider()
        SectionTitle(stringResource(R.string.magic_values))
        Hint(stringResource(R.string.magic_values_hint))
        MagicValues.ENTRIES.forEach { entry ->
            Text(
                "${stringResource(entry.labelRes)}  {${entry.name}}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The add dialog closes whether or not put accepted the variable; a refusal is reported only
    // by the long toast.
    if (adding) {
        VarEditDialog(
            null,
            { adding = false },
            { v ->
                // put() refuses a new variable past the limit.
                if (!VariableStore.put(v)) {
                    Toast.makeText(
                        ctx, ctx.getString(R.string.var_err_too_many), Toast.LENGTH_LONG,
                    ).show()
                }
                adding = false
            },
        )
    }
    edit?.let { variable ->
        VarEditDialog(
            variable,
            { edit = null },
            { nv ->
                VariableStore.put(nv)
                // Clearing edit closes the edit dialog after the store has been updated.
                edit = null
            },
        )
    }
}

// ---------------------------------------------------------------- RuleIO

/**
 * Plain-words text of an import issue, with the rule and action number when
 * the parser named a place.
 */
fun issueText(c: Context, i: Issue): String {
    // Several codes share one message, such as the two unavailable codes or the three unknown
    // ones, and any code not listed falls to the generic field message.
    val base = c.getString(
        when (i.code) {
            Code.NOT_JSON -> R.string.ie_not_json
            Code.BAD_FORMAT -> R.string.ie_bad_format
            Code.NEWER_VERSION -> R.string.ie_newer
            Code.NO_RULES -> R.string.ie_no_rules
            Code.TOO_MANY_RULES -> R.string.ie_too_many_rules
            Code.TRIGGER_UNAVAILABLE, Code.ACTION_UNAVAILABLE -> R.string.ie_unavailable
            Code.UNKNOWN_ACTION, Code.UNKNOWN_CONDITION,
            Code.BAD_TRIGGER,
            -> R.string.ie_unknown
            Code.BAD_STRUCTURE, Code.EMPTY_PROGRAM -> R.string.ie_structure
            Code.BAD_NAME -> R.string.ie_name
            else -> R.string.ie_field
        },
    )
    // Rule and action are zero-based, and a negative value means no place was named. For example,
    // rule 0 and action 2 are shown as rule 1, action 3, while rule 0 with action -1 names only
    // rule 1.
    val where = when {
        i.rule < 0 -> ""
        i.action < 0 -> c.getString(R.string.ie_in_rule, i.rule + 1)
        else -> c.getString(R.string.ie_in_action, i.rule + 1, i.action + 1)
    }
    // Blank parts are dropped before joining. For example, no rule (-1) and an empty detail give
    // just the base message with no dashes, while all three parts give where — base — detail.
    return listOf(where, base, i.detail).filter { it.isNotBlank() }.joinToString(" — ")
}
