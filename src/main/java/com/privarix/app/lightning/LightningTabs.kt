/*
 * Builds the assistant's two tab bodies on top of LightningController. TalkTab draws status, the
 * error card, the transcript with sources, a pending confirm, the microphone notice, the typed
 * line and the turn buttons, and opens HistoryPanel on demand; its buttons call straight into the
 * controller. SettingsTab keeps each setting in its own remembered state, seeded from ctl.s on
 * first composition, and change handlers such as LangChange write a new value to that state and to
 * the settings. Two helpers turn effect and style ids into labels.
 */
package com.privarix.app.lightning

import com.privarix.app.ui.rule.ChoiceGroup
import android.content.Intent
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.ui.common.SwitchRow

// ───────────── Chat ─────────────

/** The Chat tab: state, transcript, the pending confirm, the typed line and the turn buttons. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TalkTab(ctl: LightningController) {
    // Read here because the Live button's click runs outside composition, where LocalContext
    // cannot be read.
    val ctx = LocalContext.current
    // The announce effect speaks through the View hosting this composition.
    val view = LocalView.current
    // Switching to Settings removes TalkTab from composition, so an unsent line is lost; a send
    // empties it at once, without waiting for the reply.
    val typed = remember { mutableStateOf("") }
    // Starts closed every time TalkTab is composed anew.
    val showHistory = remember { mutableStateOf(false) }
    // A focus announcement for actions with no natural focused control.
    LaunchedEffect(ctl.announce) {
        // Keyed on the text, so the same text twice in a row is announced once, and null announces
        // nothing.
        ctl.announce?.let { view.announceForAccessibility(it) }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The when is used as a value, so every State needs a branch; a new state must get a label
        // here before the build passes.
        val stateText = stringResource(
            when (ctl.state) {
                LightningController.State.READY -> R.string.lt_ready
                LightningController.State.LISTENING -> R.string.lt_listening
                LightningController.State.THINKING -> R.string.lt_thinking
                LightningController.State.SPEAKING -> R.string.lt_speaking
            },
        )
        Text(stateText, Modifier.semantics(properties = ConversationButtonsSemantics()))
        // The partial transcript shows only while it has non-blank text.
        if (ctl.partial.isNotBlank()) Text(ctl.partial, Modifier.semantics(properties = PartialTextSemantics))

        // The card stays until Clear sets lastError to null.
        ctl.lastError?.let { err ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(stringResource(R.string.lt_last_error), style = MaterialTheme.typography.titleSmall)
                    Text(err, style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { ctl.lastError = null }, content = ComposableSingletonsLightningActivityKt.clearErrorLabel)
                }
            }
        }

        // Each line's text and note merge into one accessibility node; sources sit outside that
        // Column, so each one stays its own button.
        ctl.lines.forEach { line ->
            Column(Modifier.fillMaxWidth().semantics(mergeDescendants = true, properties = ChatLineSemantics)) {
                // A user line gets the typed label and a colon before its text, in the smaller
                // style; an assistant line shows its text alone in bodyLarge.
                Text(
                    (if (line.you) stringResource(R.string.lt_typed) + ": " else "") + line.text,
                    style = if (line.you) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge,
                )
                if (line.note.isNotBlank()) Text(line.note, style = MaterialTheme.typography.bodySmall)
            }
            // A source with a blank title is shown by its uri, and a click hands the uri to the
            // controller.
            if (line.sources.isNotEmpty()) {
                Text(stringResource(R.string.lt_sources), style = MaterialTheme.typography.labelMedium)
                line.sources.forEach { src ->
                    TextButton(onClick = { ctl.openSource(src.uri) }) { Text(src.title.ifBlank { src.uri }) }
                }
            }
        }

        // The card shows while confirmPrompt is non-null, with the prompt marked as a heading so
        // screen readers can jump to it.
        ctl.confirmPrompt?.let { prompt ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(prompt, Modifier.semantics { heading() })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // ConfirmYesLabel is called with the button's RowScope to draw the yes
                        // text.
                        Button(onClick = ConfirmYesAction(ctl), content = { ConfirmYesLabel(ctl).invoke(this) })
                        OutlinedButton(onClick = TalkTabAnswerNo(ctl), content = TalkTabNoLabel(ctl))
                    }
                }
            }
        }

        // Offers the app's settings while the controller reports the microphone as denied.
        if (ctl.micDenied) {
            Text(stringResource(R.string.lt_mic_denied))
            OutlinedButton(onClick = { ctl.openAppSettings() }, content = ComposableSingletonsLightningActivityKt.micSettingsLabel)
        }

        OutlinedTextField(
            value = typed.value,
            onValueChange = { typed.value = it },
            label = ComposableSingletonsLightningActivityKt.typeHint,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Send is disabled for blank text and while the controller is busy; e.g. a typed space
            // keeps it off.
            Button(
                onClick = {
                    ctl.send(typed.value)
                    typed.value = ""
                },
                enabled = typed.value.isNotBlank() && !ctl.busy(),
                content = ComposableSingletonsLightningActivityKt.sendLabel,
            )
            // The click always calls talk(), and only the label changes with busy, so the
            // controller decides whether a tap stops or talks.
            Button(onClick = { ctl.talk() }) {
                Text(stringResource(if (ctl.busy()) R.string.lt_stop else R.string.lt_talk))
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { ctl.newConversation() }, content = ComposableSingletonsLightningActivityKt.newConversationLabel)
            OutlinedButton(onClick = { showHistory.value = !showHistory.value }, content = ComposableSingletonsLightningActivityKt.historyLabel)
            OutlinedButton(onClick = { ctl.clear() }, content = ComposableSingletonsLightningActivityKt.clearLabel)
            // The activity must be declared under exactly that class name, or startActivity throws
            // ActivityNotFoundException.
            OutlinedButton(
                onClick = {
                    // Live is opened by name, so the chat does not hold its class.
                    ctx.startActivity(Intent().setClassName(ctx, "com.privarix.app.lightning.live.LiveActivity"))
                },
                content = ComposableSingletonsLightningActivityKt.openLiveLabel,
            )
        }
        // The history panel renders below the buttons and closes itself on an open or on Close.
        if (showHistory.value) HistoryPanel(ctl, showHistory)
    }
}

/** Saved conversations: open one, or delete it after a confirm. */
@Composable
private fun HistoryPanel(ctl: LightningController, shown: MutableState<Boolean>) {
    // The list is read once when the panel is composed; closing and reopening reads it again, and
    // while the panel is open only code holding items, such as ConversationDeleteAction, can
    // replace it.
    val items = remember { mutableStateOf(ctl.history()) }
    // One value for the whole panel, so at most one delete question shows at a time; null means
    // none.
    val ask = remember { mutableStateOf<LtHistory.Conv?>(null) }
    // Resolved once so the same text labels each row's delete button and the confirm button.
    val delLabel = stringResource(R.string.lt_hist_delete)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.lt_hist_title), Modifier.semantics { heading() }, style = MaterialTheme.typography.titleSmall)
            items.value.forEach { c ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Opening a conversation also closes the panel.
                    TextButton(
                        onClick = {
                            ctl.openConversation(c)
                            shown.value = false
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text(c.title) }
                    TextButton(onClick = { ConversationButtonsAskToggle(c, ask)() }) { DeleteLabelButton(delLabel)(this) }
                }
                // Matched with ==, so LtHistory.Conv's equality decides which row shows the
                // question.
                if (ask.value == c) {
                    Text(stringResource(R.string.lt_hist_delete_q), Modifier.semantics(properties = DeleteQuestionSemantics()))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = ConversationDeleteAction(ctl, c, items, ask)) { DeleteLabelButton(delLabel)(this) }
                        OutlinedButton(onClick = ConversationResetAsk(ask), content = ComposableSingletonsLightningActivityKt.noLabel)
                    }
                }
            }
            TextButton(onClick = { shown.value = false }, content = ComposableSingletonsLightningActivityKt.closeLabel)
        }
    }
}

// ───────────── Settings ─────────────

/** The Settings tab: edition, provider and model, keys, chat style, assistant and effects. */
@Composable
fun SettingsTab(ctl: LightningController) {
    val ctx = LocalContext.current
    // Tied to this composition, so loads and tests launched in it are cancelled when the tab
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Every remembered value below takes its start value from s only on first composition; later
    // changes reach s through the change handlers.
    val s = ctl.s
    val msg = remember { mutableStateOf("") }
    val edition = remember { mutableStateOf(s.edition) }
    val provider = remember { mutableStateOf(s.provider) }
    // Keyed on provider, so picking another provider reseeds the model from s.model for that
    // provider.
    val modelId = remember(provider.value) { mutableStateOf(s.model(provider.value)) }
    // Also keyed on provider, so models loaded for the previous provider are dropped.
    val loaded = remember(provider.value) { mutableStateOf<List<LtProviders.Model>>(emptyList()) }
    // styleEd is the edition whose style is being edited, kept apart from the active edition; it
    // starts at the stored one.
    val styleEd = remember { mutableStateOf(s.edition) }
    // Keyed on styleEd, so picking another edition reloads style from s.style for it.
    val style = remember(styleEd.value) { mutableStateOf(s.style(styleEd.value)) }
    val lang = remember { mutableStateOf(s.lang) }
    val replyStyle = remember { mutableStateOf(s.replyStyle) }
    val chatIdle = remember { mutableStateOf(s.chatIdle) }
    val viaReader = remember { mutableStateOf(s.viaReader) }
    val liveTone = remember { mutableStateOf(s.liveTone) }
    val asLock = remember { mutableStateOf(s.assistLockScreen) }
    val asCall = remember { mutableStateOf(s.assistCallLocked) }
    val asBg = remember { mutableStateOf(s.assistBgReply) }
    val asPause = remember { mutableStateOf(s.assistPauseMedia) }
    val asRemote = remember { mutableStateOf(s.assistRemoteLog) }
    val audioCh = remember { mutableStateOf(s.assistAudioChannel) }
    val silence = remember { mutableStateOf(s.assistSilence) }
    val na = remember { mutableStateOf(s.notifAnnounce) }
    val nar = remember { mutableStateOf(s.notifAnnounceReply) }
    val sfxOn = remember { mutableStateOf(s.sfx) }
    val lvl = remember { mutableStateOf(s.sfxLevel) }
    val storyFxOn = remember { mutableStateOf(s.storyFx) }
    val ifxOn = remember { mutableStateOf(s.interactiveFx) }
    val gameSndOn = remember { mutableStateOf(s.gameSounds) }
    val memOn = remember { mutableStateOf(s.personalMemory) }
    val usageOn = remember { mutableStateOf(s.usageLog) }
    val usageMsg = remember { mutableStateOf("") }
    // Created once while the tab is composed, for the effect preview buttons below.
    val player = remember { LtSfx.Player(ctx, false) }
    // player never changes while remembered, so the dispose runs only when the tab leaves
    // composition.
    DisposableEffect(player) { StopPlayerOnDispose(player)(this) }

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The shared status line, written by the handlers that receive msg; blank text hides it.
        if (msg.value.isNotBlank()) Text(msg.value, Modifier.semantics(properties = PoliteLiveRegion()))

        // ChoiceGroup gets id and label pairs plus the selected id, and its handlers take the id
        // string.
        ChoiceGroup(
            stringResource(R.string.lt_edition_pick),
            LtEdition.entries.map { it.id to ctl.editionName(it) },
            edition.value.id,
            EditionChange(s, ctl, edition, msg),
        )

        ChoiceGroup(
            stringResource(R.string.lt_provider_pick),
            LtProviders.Provider.entries.map { it.id to ctl.providerName(it) },
            provider.value.id,
            ProviderChange(s, provider),
        )
        // Built-in models come first, then loaded ones, with duplicates dropped after their first
        // place; e.g. built-in a, b and loaded b, c give a, b, c.
        val modelIds = (LtProviders.models(provider.value).map { it.id } + loaded.value).distinct()
        // Each model id serves as its own label.
        ChoiceGroup(stringResource(R.string.lt_model_pick), modelIds.map { it to it }, modelId.value, ModelChange(s, modelId, provider))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = LoadModelsAction(ctx, scope, msg, ctl, loaded), content = ComposableSingletonsLightningActivityKt.loadModelsLabel)
            OutlinedButton(onClick = TestProviderAction(ctx, scope, msg, ctl), content = ComposableSingletonsLightningActivityKt.testProviderLabel)
        }

        ProviderKeysSection(s, onMsg = SetStatusMessage(msg))
        OutlinedButton(onClick = OpenKeysAction(ctx), content = ComposableSingletonsLightningActivityKt.openKeysLabel)

        // This picker changes styleEd, which sets the edition the style row below edits; its
        // handler is given only styleEd.
        ChoiceGroup(
            stringResource(R.string.lt_style_for),
            LtEdition.entries.map { it.id to ctl.editionName(it) },
            styleEd.value.id,
            StyleEditionChange(styleEd),
        )
        // StyleChange is given styleEd along with style; an id that styleLabel does not know is
        // labelled traditional.
        ChoiceGroup(stringResource(R.string.lt_row_style), LtStyle.IDS.map { it to stringResource(styleLabel(it)) }, style.value, StyleChange(s, style, styleEd))

        // The empty id is the automatic phone voice option; the others are language tags.
        ChoiceGroup(
            stringResource(R.string.lt_lang),
            listOf("" to stringResource(R.string.lt_phone_voice_auto), "en-US" to stringResource(R.string.lt_lang_en), "ar-AE" to stringResource(R.string.lt_lang_ar)),
            lang.value,
            LangChange(s, lang),
        )
        ChoiceGroup(
            stringResource(R.string.fmd_reply_style),
            listOf(
                "auto" to R.string.fmd_reply_style_auto, "formal" to R.string.fmd_reply_style_formal,
                "playful" to R.string.fmd_reply_style_playful, "comic" to R.string.fmd_reply_style_comic,
                "sarcastic" to R.string.fmd_reply_style_sarcastic, "heated" to R.string.fmd_reply_style_heated,
            ).map { (id, label) -> id to stringResource(label) },
            replyStyle.value,
            ReplyStyleChange(s, replyStyle),
        )
        // The empty id is the 60 minute option, so an empty stored value selects it.
        ChoiceGroup(
            stringResource(R.string.fmd_assist_chat_idle),
            listOf("30m" to R.string.fmd_assist_chat_idle_30m, "" to R.string.fmd_assist_chat_idle_60m, "never" to R.string.fmd_assist_chat_idle_never)
                .map { (id, label) -> id to stringResource(label) },
            chatIdle.value,
            ChatIdleChange(s, chatIdle),
        )

        SwitchRow(stringResource(R.string.lt_via_reader), viaReader.value, onCheckedChange = ViaReaderChange(s, viaReader))
        SwitchRow(stringResource(R.string.lt_live_tone), liveTone.value, onCheckedChange = LiveToneChange(s, liveTone))

        // Marked as a heading so screen readers can jump to the assistant section.
        Text(stringResource(R.string.fmd_assist_section), Modifier.semantics { heading() }, style = MaterialTheme.typography.titleSmall)
        SwitchRow(stringResource(R.string.fmd_assist_lock_screen), asLock.value, onCheckedChange = AssistLockScreenChange(s, asLock))
        SwitchRow(stringResource(R.string.fmd_assist_call_locked), asCall.value, onCheckedChange = AssistCallLockedChange(s, asCall))
        SwitchRow(stringResource(R.string.fmd_assist_bg_reply), asBg.value, onCheckedChange = AssistBgReplyChange(s, asBg))
        SwitchRow(stringResource(R.string.fmd_assist_pause_media), asPause.value, onCheckedChange = AssistPauseMediaChange(s, asPause))
        SwitchRow(stringResource(R.string.fmd_assist_remote_log), asRemote.value, onCheckedChange = AssistRemoteLogChange(s, asRemote))
        // The channel and silence ids are handed on as plain strings.
        ChoiceGroup(stringResource(R.string.fmd_assist_audio_ch), listOf("media" to stringResource(R.string.fmd_assist_audio_ch_media), "a11y" to stringResource(R.string.fmd_assist_audio_ch_a11y)), audioCh.value, AssistAudioChannelChange(s, audioCh))
        ChoiceGroup(stringResource(R.string.fmd_assist_silence), listOf("short" to stringResource(R.string.fmd_assist_silence_short), "normal" to stringResource(R.string.fmd_assist_silence_normal), "long" to stringResource(R.string.fmd_assist_silence_long)), silence.value, AssistSilenceChange(s, silence))
        OutlinedButton(onClick = OpenAssistLogAction(ctx), content = ComposableSingletonsLightningActivityKt.assistLastLogLabel)
        SwitchRow(stringResource(R.string.fmd_notif_announce), na.value, onCheckedChange = NotifAnnounceChange(s, na))
        SwitchRow(stringResource(R.string.fmd_notif_announce_reply), nar.value, onCheckedChange = NotifAnnounceReplyChange(s, nar))

        SwitchRow(stringResource(R.string.lt_sfx_switch), sfxOn.value, onCheckedChange = SfxChange(s, sfxOn))
        ChoiceGroup(stringResource(R.string.lt_sfx_level_title), listOf("loud" to stringResource(R.string.lt_sfx_level_loud), "normal" to stringResource(R.string.lt_sfx_level_normal), "soft" to stringResource(R.string.lt_sfx_level_soft)), lvl.value, SfxLevelChange(s, lvl))
        SwitchRow(stringResource(R.string.lt_story_fx_switch), storyFxOn.value, onCheckedChange = StoryFxChange(s, storyFxOn))
        SwitchRow(stringResource(R.string.lt_interactive_fx_switch), ifxOn.value, onCheckedChange = InteractiveFxChange(s, ifxOn))
        SwitchRow(stringResource(R.string.lt_game_sounds_switch), gameSndOn.value, onCheckedChange = GameSoundsChange(s, gameSndOn))
        SwitchRow(stringResource(R.string.lt_personal_memory_switch), memOn.value, onCheckedChange = PersonalMemoryChange(s, memOn))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A fixed five effects get preview buttons, all played through the one remembered
            // player.
            listOf("applause", "laugh", "gasp", "suspense", "sigh").forEach { id ->
                OutlinedButton(onClick = PreviewSfxAction(player, id)) { SfxPreviewLabel(id)(this) }
            }
        }

        SwitchRow(stringResource(R.string.lt_usage_log_switch), usageOn.value, onCheckedChange = UsageLogChange(s, usageOn))
        // The result texts are resolved here with getString because the action runs outside
        // composition, where stringResource cannot be called.
        OutlinedButton(
            onClick = SendUsageAction(usageMsg, ctx.getString(R.string.lt_usage_log_sent), ctx.getString(R.string.lt_usage_log_failed)),
            content = ComposableSingletonsLightningActivityKt.sendUsageLabel,
        )
        // clearAndSetSemantics drops the text's own semantics and keeps only those that
        // UsageMessageSemantics sets.
        if (usageMsg.value.isNotBlank()) Text(usageMsg.value, Modifier.clearAndSetSemantics(UsageMessageSemantics))

        OutlinedButton(onClick = { ctl.selfTest() }, content = ComposableSingletonsLightningActivityKt.selfTestLabel)
    }
}

/** An effect's shown name: its label where the app has one, else its id. */
@Composable
internal fun String.sfxName(): String = when (this) {
    "applause" -> stringResource(R.string.lt_sfx_applause)
    "drumroll" -> stringResource(R.string.lt_sfx_drumroll)
    "gasp" -> stringResource(R.string.lt_sfx_gasp)
    "laugh" -> stringResource(R.string.lt_sfx_laugh)
    "magic_sparkle" -> stringResource(R.string.lt_sfx_magic)
    "rain" -> stringResource(R.string.lt_sfx_rain)
    "sad" -> stringResource(R.string.lt_sfx_sad)
    "sigh" -> stringResource(R.string.lt_sfx_sigh)
    "suspense" -> stringResource(R.string.lt_sfx_suspense)
    "tada" -> stringResource(R.string.lt_sfx_tada)
    else -> this
}

/**
 * Unknown ids get the traditional label; e.g. "comedic" gives lt_style_comedic and "xyz" gives
 * lt_style_traditional.
 */
private fun styleLabel(id: String): Int = when (id) {
    "comedic" -> R.string.lt_style_comedic
    "serious" -> R.string.lt_style_serious
    "angry" -> R.string.lt_style_angry
    "irritable" -> R.string.lt_style_irritable
    "confused" -> R.string.lt_style_confused
    "narrator" -> R.string.lt_style_narrator
    "childlike" -> R.string.lt_style_childlike
    "anxious" -> R.string.lt_style_anxious
    else -> R.string.lt_style_traditional
}

