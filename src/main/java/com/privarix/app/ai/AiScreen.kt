/*
 * Builds the AI assistant screen, which turns a typed or spoken request into a rule, and the
 * settings section where a provider, a model and an API key are chosen. AiAssistantScreen keeps
 * the chat history, input, busy flag, status, parsed rule and issues in remembered state holders.
 * It hands those holders to the top-level send, which appends turns, calls AiClient.chat in a
 * coroutine and parses the reply with RuleJson.parseSingle. A parsed rule gets a preview card, and
 * a failed parse lists its issues so they can be sent back as the next turn. AiSettingsSection
 * reads and writes AiSettings directly and reports each action through a spoken message.
 */
package com.privarix.app.ai

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.core.FmdCore
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.RuleJson
import com.privarix.app.ui.rule.Announce
import com.privarix.app.ui.rule.Hint
import com.privarix.app.ui.rule.SectionTitle
import com.privarix.app.ui.rule.SpokenMessage
import androidx.compose.runtime.LaunchedEffect
import com.privarix.app.ui.common.SwitchRow
import com.privarix.app.ui.tools.ToolScaffold
import com.privarix.app.ui.tools.issueText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AiAssistantScreen(onBack: () -> Unit, onOpenRule: (Long) -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as PrivaRixApp
    val settings = remember { AiSettings(ctx) }
    val scope = rememberCoroutineScope()

    // The whole conversation, system prompt included, is kept here for the life of the screen, and
    // each request sends all of it, so later turns can refer to earlier replies.
    val history = remember { mutableStateListOf<AiClient.Msg>() }
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    val ruleState = remember { mutableStateOf<RuleJson.RuleData?>(null) }
    var rule by ruleState
    val issuesState = remember { mutableStateOf<List<RuleJson.Issue>>(emptyList()) }
    var issues by issuesState
    // The settings section starts expanded when no key is stored, so a first-time user sees where
    // to enter one before trying to send.
    val showSettingsState = remember { mutableStateOf(!settings.hasKey) }
    val showSettings by showSettingsState
    // The status is spoken through a SpokenMessage that follows it.
    val statusMessage = remember { SpokenMessage() }
    var statusSpoken by statusMessage
    // The effect is keyed on status, so the announcement is refreshed on every change; a null
    // status clears the spoken message too.
    LaunchedEffect(status) { statusSpoken = status }
    Announce(statusMessage)

    // Recognized speech is appended to whatever is already typed.
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == Activity.RESULT_OK) {
            // Only the first, most likely recognition result is used. A cancelled or failed
            // recognition leaves the typed text as it is. Example: input "block calls" plus speech
            // "after ten" gives "block calls after ten".
            r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { s ->
                input = if (!input.isBlank()) "$input $s" else s
            }
        }
    }

    // Sends one user turn and tries to read the reply as a single rule (see the top-level send).
    fun send(text: String) =
        send(ctx, history, scope, busyState, statusState, settings, ruleState, issuesState, inputState, text)

    ToolScaffold(stringResource(R.string.ai_title), onBack) {
        Hint(stringResource(R.string.ai_intro))
        Hint(stringResource(R.string.ai_privacy), true)

        TextButton(
            onClick = AiAssistantShowSettingsToggle(showSettingsState),
            content = { ShowSettingsLabel(showSettingsState).invoke(this) },
        )
        if (showSettings) {
            AiSettingsSection()
            HorizontalDivider()
        }

        OutlinedTextField(
            value = input, onValueChange = SettingsInputChange(inputState),
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.ai_prompt_label)) },
            supportingText = { AiAssistantHintText(history).invoke() },
        )
        OutlinedButton(
            onClick = {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                try {
                    // Devices without a speech recognizer throw ActivityNotFoundException at
                    // launch, which becomes a status line instead of a crash.
                    voice.launch(intent)
                } catch (e: ActivityNotFoundException) {
                    status = ctx.getString(R.string.ai_voice_unavailable)
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.ai_speak))
        }
        // The button stays disabled while a request runs or the input is blank, which matches the
        // early return in send.
        Button(
            onClick = AiAssistantSendAction(inputState, ctx, history, scope, busyState, statusState, settings, ruleState, issuesState),
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && !input.isBlank(),
            content = { AiAssistantSendLabel(history).invoke(this) },
        )
        if (busy) CircularProgressIndicator()
        status?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        // Issues are shown only when no rule was produced. The list is capped at 20 lines, while
        // the status line from send reports the full count, so 25 issues give a status naming 25
        // and 20 listed lines.
        if (issues.isNotEmpty() && rule == null) {
            SectionTitle(stringResource(R.string.import_issues))
            issues.take(20).forEach {
                Text(
                    issueText(ctx, it),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The issues are sent as the next user turn; the model still sees its own rejected
            // reply in the history and can answer with a corrected rule.
            OutlinedButton(
                onClick = AiRetryWithIssues(issuesState, ctx, history, scope, busyState, statusState, settings, ruleState, inputState),
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Text(stringResource(R.string.ai_fix))
            }
        }

        // The preview appears once send has stored a parsed rule, and the card content receives
        // the same holders, so saving or starting over can reset the history, rule and issues.
        rule?.let { data ->
            // The preview lists the rule and offers to save it (then opens it) or to start over.
            Card(
                Modifier.fillMaxWidth(),
                content = { AiPreviewContent(data, ctx, scope, app, statusState, onOpenRule, history, ruleState, issuesState).invoke(this) },
            )
        }
    }
}

@Composable
fun AiSettingsSection() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = remember { AiSettings(ctx) }
    var provider by remember { mutableStateOf(s.provider) }
    var model by remember { mutableStateOf(s.model) }
    var loaded by remember { mutableStateOf(s.loadedModels) }
    var key by remember { mutableStateOf("") }
    var hasKey by remember { mutableStateOf(s.hasKey) }
    var hasOv by remember { mutableStateOf(s.hasOverride) }
    var adv by remember { mutableStateOf(s.hasOverride) }
    var ov by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val savedMessage = remember { SpokenMessage() }
    var saved by savedMessage

    // A key typed into the field is preferred over the stored one.
    fun keyNow(): String? = KeyText.clean(key).ifEmpty { null } ?: s.key()

    fun errLine(e: AiClient.AiError): String = errLine(ctx, e)

    Announce(savedMessage)
    SectionTitle(stringResource(R.string.ai_settings))
    Hint(stringResource(R.string.ai_privacy))
    ChoiceDialogField(stringResource(R.string.ai2_pick_provider),
        stringResource(R.string.ai2_provider_value, stringResource(provider.label)),
        AiPresets.Provider.entries.map { it.id to stringResource(it.label) },
        provider.id) { id ->
        val np = AiPresets.Provider.of(id) ?: return@ChoiceDialogField
        // The provider is stored first, and only then are the model and loaded list read back from
        // settings for the newly chosen provider.
        s.provider = np; provider = np
        model = s.model; loaded = s.loadedModels
        saved = ctx.getString(R.string.ai2_provider_value, ctx.getString(np.label))
    }
    val presetIds = AiPresets.models(provider).map { it.id }
    // Preset models come first with their tag text. Loaded ids that are not presets follow,
    // labelled by their id alone. Example: presets a and b with loaded b and c give the options a,
    // b, c, with b listed only once, as a preset.
    val options = AiPresets.models(provider).map {
        it.id to ctx.getString(R.string.ai2_model_item, it.id, ctx.getString(it.tag))
    } + loaded.filter { it !in presetIds }.map { it to it }
    if (options.isNotEmpty()) {
        ChoiceDialogField(stringResource(R.string.ai2_pick_model),
            stringResource(R.string.ai2_model_value, model), options, model) { id ->
            model = id; s.model = id
            saved = ctx.getString(R.string.ai2_model_value, id)
        }
    }
    // Fetches the provider's model list with the current key. The busy flag disables this button
    // and the test button until the coroutine ends.
    OutlinedButton(onClick = {
        val k = keyNow()
        val base = provider.base ?: ""
        if (k == null) {
            saved = ctx.getString(R.string.ai_err_no_key)
        } else {
            busy = true; saved = ctx.getString(R.string.lt_testing)
            scope.launch {
                runCatching { AiClient.listModels(base, k) }
                    .onSuccess { ids ->
                        loaded = ids.sorted()
                        // The sorted ids are written to settings, so they are still offered the
                        // next time the section is composed.
                        s.loadedModels = loaded
                        saved = ctx.getString(R.string.ai2_models_loaded, ids.size)
                    }
                    .onFailure { saved = (it as? AiClient.AiError)?.let { e -> errLine(e) }
                        ?: ctx.getString(R.string.ai_err_network) }
                busy = false
            }
        }
    }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
        Text(stringResource(R.string.ai2_load_models))
    }
    val pName = stringResource(provider.label)
    Hint(stringResource(R.string.ai2_shared_key_hint, pName))
    OutlinedTextField(
        value = key, onValueChange = { key = it.take(400) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.ai2_shared_key, pName)) },
        supportingText = {
            val state = stringResource(if (hasKey) R.string.ai_key_saved else R.string.ai_key_none)
            val hint = stringResource(when (provider) {
                AiPresets.Provider.GEMINI -> R.string.ai2_key_hint_gemini
                AiPresets.Provider.OPENAI -> R.string.ai2_key_hint_openai
                AiPresets.Provider.GROQ -> R.string.ai2_key_hint_groq
            })
            Text("$state $hint")
        },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(autoCorrect = false, keyboardType = KeyboardType.Password),
        singleLine = true,
    )
    SwitchRow(stringResource(R.string.ai2_key_advanced), adv) { adv = it }
    if (adv) {
        Hint(stringResource(R.string.ai2_key_override_hint, pName))
        OutlinedTextField(
            value = ov, onValueChange = { ov = it.take(400) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.ai2_key_override)) },
            supportingText = {
                Text(stringResource(if (hasOv) R.string.ai_key_saved else R.string.ai_key_none))
            },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(autoCorrect = false, keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        if (hasOv) TextButton(onClick = {
            s.clearOverride(); hasOv = false; hasKey = s.hasKey
            saved = ctx.getString(R.string.ai2_key_override_cleared)
        }) {
            Text(stringResource(R.string.ai2_key_override_clear))
        }
    }
    // A field is saved only when its cleaned text is non-empty, so pressing save with an empty key
    // field keeps the stored key. The override is saved only while the advanced switch is on.
    // Saved fields are emptied, and both flags are re-read from settings.
    Button(onClick = {
        if (KeyText.clean(key).isNotEmpty()) { s.setKey(key); key = "" }
        if (adv && KeyText.clean(ov).isNotEmpty()) { s.setOverride(ov); ov = "" }
        hasKey = s.hasKey; hasOv = s.hasOverride
        saved = ctx.getString(R.string.ai_saved)
    }, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.ai_save_settings))
    }
    OutlinedButton(onClick = {
        val k = keyNow()
        if (k == null) {
            saved = ctx.getString(R.string.ai_err_no_key)
        } else {
            val base = provider.base ?: ""
            // A blank model falls back to the provider's default, and AiPresets.chain builds the
            // model list for the target from it. An AiError from ping becomes the status line
            // through errLine.
            val target = AiClient.Target(base, AiPresets.chain(provider,
                if (model.isBlank()) AiPresets.defaultModel(provider) else model))
            busy = true; saved = ctx.getString(R.string.lt_testing)
            scope.launch {
                try {
                    AiClient.ping(target, k)
                    saved = ctx.getString(R.string.lt_ok)
                } catch (e: AiClient.AiError) {
                    saved = errLine(e)
                } finally {
                    busy = false
                }
            }
        }
    }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
        Text(stringResource(R.string.ai2_test_key))
    }
    if (busy) CircularProgressIndicator()
    // After clearing, both flags are read back from settings rather than set by hand, so the
    // buttons and supporting text follow whatever clearKey left stored.
    if (hasKey) TextButton(onClick = {
        s.clearKey(); hasKey = s.hasKey; hasOv = s.hasOverride
        saved = ctx.getString(R.string.ai_key_cleared)
    }) {
        Text(
            if (hasOv) stringResource(R.string.ai2_key_override_clear)
            else stringResource(R.string.lt_key_clear_shared, stringResource(provider.label))
        )
    }
    saved?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
}

// Button showing the current value; opens a single-choice dialog.
@Composable
private fun ChoiceDialogField(
    title: String, valueLine: String,
    options: List<Pair<String, String>>, selected: String,
    onPick: (String) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    OutlinedButton(
        onClick = { open = true },
        modifier = Modifier.fillMaxWidth().semantics { role = Role.Button },
    ) {
        Text(valueLine, modifier = Modifier.fillMaxWidth())
    }
    // With the dialog closed, only the value button is composed.
    if (!open) return
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { open = false }) { Text("Close") } },
        title = { Text(title, modifier = Modifier.semantics { heading() }) },
        text = {
            Column(Modifier.selectableGroup().verticalScroll(rememberScrollState())) {
                // Each row is one selectable target of at least 48dp and carries the radio role.
                // The RadioButton has no click handler of its own, so a tap anywhere on the row
                // picks the option and closes the dialog.
                options.forEach { (id, name) ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .selectable(selected = id == selected, role = Role.RadioButton,
                                onClick = { onPick(id); open = false })
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = id == selected, onClick = null)
                        Text(name, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
        },
    )
}

// Sends one user turn and tries to read the reply as a single rule; the screen's state comes in as
// its holders, so the send button and the retry button share this one path.
internal fun send(
    ctx: Context,
    history: MutableList<AiClient.Msg>,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    statusState: MutableState<String?>,
    settings: AiSettings,
    ruleState: MutableState<RuleJson.RuleData?>,
    issuesState: MutableState<List<RuleJson.Issue>>,
    inputState: MutableState<String>,
    text: String,
) {
    var busy by busyState
    var status by statusState
    var rule by ruleState
    var issues by issuesState
    var input by inputState
    // The busy check drops a second tap while a request runs, and blank text never reaches the
    // model.
    if (text.isBlank() || busy) return
    busy = true; status = ctx.getString(R.string.ai_working)
    // The system prompt is added only when the history is empty, so it stays the first message and
    // is not repeated on later turns.
    if (history.isEmpty()) history.add(AiClient.Msg("system", AiSchema.systemPrompt()))
    history.add(AiClient.Msg("user", text))
    scope.launch {
        try {
            // The request gets a copy of the history, so turns added while the call is in flight
            // are not part of it.
            val reply = AiClient.chat(settings, history.toList())
            history.add(AiClient.Msg("assistant", reply))
            // parseSingle returns a pair of the rule, or null, and its issues. Both are stored
            // together, so the screen never shows a new rule next to issues from an older reply.
            val res = RuleJson.parseSingle(reply, RuleIO.getEdition(), FmdCore::planProgram)
            rule = res.first; issues = res.second
            status =
                if (res.first != null) ctx.getString(R.string.ai_ready)
                else ctx.getString(R.string.ai_invalid, res.second.size)
            // The input is cleared only after a reply arrives. On failure the text stays in the
            // field and can be sent again.
            input = ""
        } catch (e: AiClient.AiError) {
            // When chat fails, the last entry is the user turn added above, because no assistant
            // reply was appended. Removing it keeps the history alternating and stops a resend
            // from duplicating that turn. A system prompt added on a first failed send stays in
            // place.
            history.removeAt(history.size - 1)
            val line = ctx.getString(when (e.kind) {
                AiClient.AiError.Kind.NO_KEY -> R.string.ai_err_no_key
                AiClient.AiError.Kind.BAD_URL -> R.string.ai_bad_url
                AiClient.AiError.Kind.HTTP -> R.string.ai_err_http
                AiClient.AiError.Kind.NETWORK -> R.string.ai_err_network
                AiClient.AiError.Kind.EMPTY -> R.string.ai_err_empty
            })
            // The detail is added in parentheses only when it is not blank, and here it is not
            // shortened.
            status = line + if (!e.detail.isBlank()) " (${e.detail})" else ""
        } finally {
            busy = false
        }
    }
}

/** The status line for a failed AI request: the kind's message and, when given, its detail. */
internal fun errLine(ctx: Context, e: AiClient.AiError): String {
    val base = ctx.getString(when (e.kind) {
        AiClient.AiError.Kind.NO_KEY -> R.string.ai_err_no_key
        AiClient.AiError.Kind.BAD_URL -> R.string.ai_bad_url
        AiClient.AiError.Kind.HTTP -> R.string.ai_err_http
        AiClient.AiError.Kind.NETWORK -> R.string.ai_err_network
        AiClient.AiError.Kind.EMPTY -> R.string.ai_err_empty
    })
    // The detail is cut to its first 120 characters, so a 300-character detail adds 120 characters
    // in parentheses. A blank detail leaves only the kind's message.
    return base + if (!e.detail.isBlank()) " (${e.detail.take(120)})" else ""
}
