package com.privarix.app.lightning

import com.privarix.app.ui.rule.ChoiceGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.ui.common.SwitchRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

// The voice part of the Settings tab: the engine choice and its panel (voices, test, the
// ElevenLabs, eSpeak and sherpa extras), the notices of failed cloud voices and the mic cue.

/** The voice settings: engine, its panel, notices and the listening cue. */
@Composable
fun VoiceSettings(ctl: LightningController) {
    val s = ctl.s
    val engineId = remember { mutableStateOf(s.voice) }
    val msg = remember { mutableStateOf("") }
    val micBeepOn = remember { mutableStateOf(s.micBeep) }
    val cue = remember { mutableStateOf(s.micCue) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        VoiceNoticeCard()
        ChoiceGroup(
            stringResource(R.string.lt_voice_engine_title),
            (listOf(LtVoicePlan.AUTO) + LtTts.IDS).map { it to ctl.engineName(it) },
            engineId.value,
            SettingsTabVoiceChange(s, ctl, engineId, msg),
        )
        if (msg.value.isNotBlank()) Text(msg.value, Modifier.semantics(properties = VoicePanelLiveRegion))
        when (engineId.value) {
            "eleven" -> ElevenPanel(ctl)
            LtVoicePlan.ESPEAK -> EspeakPanel(ctl)
            "sherpa" -> SherpaPanel()
        }
        LtTts.engine(engineId.value)?.let { VoiceEnginePanel(ctl, it) }
        SwitchRow(stringResource(R.string.lt_mic_beep_switch), micBeepOn.value, onCheckedChange = MicBeepChange(s, micBeepOn))
        ChoiceGroup(
            stringResource(R.string.lt_mic_cue_title),
            listOf(LtMicCue.WORD to R.string.lt_mic_cue_word, LtMicCue.TONE to R.string.lt_mic_cue_tone,
                LtMicCue.NONE to R.string.lt_mic_cue_none).map { (id, label) -> id to stringResource(label) },
            cue.value,
            MicCueChange(s, cue),
        )
    }
}

/** One engine: its voice for each language (a live list where the engine has one) and a test. */
@Composable
internal fun VoiceEnginePanel(ctl: LightningController, engine: LtTts.Engine) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = ctl.s
    val msg = remember(engine.id) { mutableStateOf("") }
    val loaded = remember(engine.id) { mutableStateOf<List<LtTts.Voice>>(emptyList()) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { scope.launch { voiceEnginePanelTest({ msg.value = it }, ctl, engine.id) } }) {
                Text(stringResource(R.string.lt_eng_test))
            }
            if (engine.voiceList) OutlinedButton(onClick = {
                scope.launch { loadVoiceEngineVoices(s, engine, { msg.value = it }, ctx, ctl, loaded) }
            }) { Text(stringResource(R.string.lt_eng_load_voices)) }
        }
        if (msg.value.isNotBlank()) Text(msg.value, Modifier.semantics(properties = VoicePanelLiveRegion))
        val voices = (loadedVoices(loaded) + engine.voices).distinctBy { it.id }
        if (voices.isNotEmpty()) for ((lang, title) in listOf("ar" to R.string.lt_eng_lang_ar, "en" to R.string.lt_eng_lang_en)) {
            val chosen = remember(engine.id, lang) { mutableStateOf(LtTts.voiceFor(engine, s.ttsVoice(engine.id, lang), lang)) }
            ChoiceGroup(
                stringResource(title),
                voices.filter { it.lang.isEmpty() || it.lang == lang }.map { it.id to it.name },
                chosen.value,
            ) { id -> chosen.value = id; s.setTtsVoice(engine.id, lang, id) }
        }
    }
}

/** ElevenLabs: the account's voices and a test through it. */
@Composable
private fun ElevenPanel(ctl: LightningController) {
    val scope = rememberCoroutineScope()
    val s = ctl.s
    val msg = remember { mutableStateOf("") }
    val voices = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val chosen = remember { mutableStateOf(s.voiceId) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { scope.launch { ElevenLoadVoices(ctl, { msg.value = it }, voices).run() } }) {
                Text(stringResource(R.string.lt_voice_load))
            }
            OutlinedButton(onClick = { scope.launch { ElevenTestAction({ msg.value = it }, ctl).run() } }) {
                Text(stringResource(R.string.lt_test_eleven))
            }
        }
        if (msg.value.isNotBlank()) Text(msg.value, Modifier.semantics(properties = VoicePanelLiveRegion))
        if (voices.value.isNotEmpty()) ChoiceGroup(stringResource(R.string.lt_voice_pick), voices.value, chosen.value) { id ->
            chosen.value = id
            s.voiceId = id
            s.voiceName = voices.value.firstOrNull { it.first == id }?.second.orEmpty()
        }
    }
}

/** eSpeak NG: its voice variant and a test. */
@Composable
private fun EspeakPanel(ctl: LightningController) {
    val scope = rememberCoroutineScope()
    val s = ctl.s
    val variant = remember { mutableStateOf(s.espeakVariant) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.lt_espeak_hint), Modifier.clearAndSetSemantics(EspeakHintSemantics()))
        ChoiceGroup(
            stringResource(R.string.lt_espeak_variant),
            listOf("" to R.string.lt_voice_default, "m3" to R.string.lt_espeak_v_male, "m7" to R.string.lt_espeak_v_male2,
                "f3" to R.string.lt_espeak_v_female, "f4" to R.string.lt_espeak_v_female2).map { (id, label) -> id to stringResource(label) },
            variant.value,
        ) { id -> variant.value = id; s.espeakVariant = id }
        OutlinedButton(onClick = { scope.launch { EspeakTest(ctl).run() } }) { Text(stringResource(R.string.lt_espeak_test)) }
    }
}

/** sherpa-onnx: the engine library and one voice per language, downloaded and checked on demand. */
@Composable
internal fun SherpaPanel() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val progress = remember { mutableStateOf("") }
    val cancel = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val tick = remember { mutableStateOf(0) }
    fun run(name: String, job: ((Long, Long) -> Unit, () -> Boolean) -> Unit) {
        if (busy.value) return
        busy.value = true; cancel.value = false
        scope.launch {
            val done = withContext(Dispatchers.IO) { runSherpaDownload(job, ctx, name, Ref.IntRef().apply { element = -10 }, progress, cancel) }
            setSherpaProgress(progress, done)
            busy.value = false; tick.value++
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.lt_sh_hint), Modifier.semantics(properties = SherpaHintSemantics))
        tick.value
        val lib = LtSherpa.libSpec()
        when {
            lib == null -> Text(stringResource(R.string.lt_sh_abi))
            LtSherpa.libInstalled(ctx) -> Text(stringResource(R.string.lt_sh_installed) + ": " + stringResource(R.string.lt_sh_engine))
            else -> OutlinedButton(onClick = { run(ctx.getString(R.string.lt_sh_engine), SherpaPanelDownloadLib(ctx)) }) {
                Text(stringResource(R.string.lt_sh_download) + ": " + stringResource(R.string.lt_sh_engine) + " (" + LtSherpaCatalog.mb(lib.size) + " MB)")
            }
        }
        for (m in LtSherpaCatalog.MODELS) {
            val name = stringResource(if (m.lang == "ar") R.string.lt_sh_m_ar_kareem else R.string.lt_sh_m_en_lessac)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(name, Modifier.weight(1f).semantics(properties = SherpaModelNameSemantics))
                if (LtSherpa.modelInstalled(ctx, m)) OutlinedButton(onClick = {
                    LtSherpa.deleteModel(ctx, m); setSherpaProgress(progress, ctx.getString(R.string.lt_sh_deleted)); tick.value++
                }) { Text(stringResource(R.string.lt_sh_delete)) }
                else OutlinedButton(onClick = { run(name, SherpaPanelDownloadModel(ctx, m)) }) {
                    Text(stringResource(R.string.lt_sh_download) + " (" + LtSherpaCatalog.mb(LtSherpa.needBytes(ctx, m)) + " MB)")
                }
            }
        }
        if (busy.value) OutlinedButton(onClick = { cancel.value = true }, content = ComposableSingletonsLightningVoiceUiKt.cancelLabel)
        if (progress.value.isNotBlank()) Text(progress.value, Modifier.semantics(properties = VoicePanelLiveRegion))
    }
}

/** The notices queued when a cloud voice failed for account-wide reasons, shown once. */
@Composable
internal fun VoiceNoticeCard() {
    val ctx = LocalContext.current
    val due = remember { LtVoiceNotice.take(ctx) }
    if (due.isEmpty()) return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(stringResource(R.string.lt_vn_title), Modifier.semantics(properties = VoiceNoticeHeading), style = MaterialTheme.typography.titleSmall)
            due.forEach { Text(stringResource(LtVoiceNotice.textRes(it))) }
        }
    }
}

