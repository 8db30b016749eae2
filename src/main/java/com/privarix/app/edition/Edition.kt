/*
 * Serves as the single entry point through which the rest of the app reaches this edition's
 * features: capability flags, action running, voice start, the Shizuku key source, geofences, the
 * AI screen, Lightning and the settings screens in Compose. Most methods forward straight to the
 * object that implements the feature, so the logic lives there and this object only decides which
 * one is called. At startup, onAppCreate installs the log hooks, caches the key-source
 * preferences, starts the Shizuku source and background threads, hooks rule changes and prewarms
 * live connections, in that order. Voice works in two halves: startVoice sends a package-limited
 * broadcast, and the receiver that onActivityCreate registers turns it into listening. The cached
 * sourcePrefs instance is shared by onAppCreate and prefs(), and both key-acceptance checks read
 * their mode from it.
 */
package com.privarix.app.edition

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privarix.app.PrivaRixApp
import com.privarix.app.R
import com.privarix.app.ai.AiSettingsSection
import com.privarix.app.core.FmdCore
import com.privarix.app.data.model.GestureAction
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.repository.KeySourceMode
import com.privarix.app.data.repository.KeySourcePrefs
import com.privarix.app.engine.RunContext
import com.privarix.app.geo.Geofences
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtSfx
import com.privarix.app.lightning.live.LivePreResolver
import com.privarix.app.lightning.live.LiveSpare
import com.privarix.app.lightning.live.LiveWs
import com.privarix.app.notif.FmdNotificationListener
import com.privarix.app.service.FingerprintPromptActivity
import com.privarix.app.service.GestureForegroundService
import com.privarix.app.shizuku.ShizukuKeySource
import com.privarix.app.shortcuts.AsApps
import com.privarix.app.shortcuts.SrShortcuts
import com.privarix.app.system.MaxActions
import com.privarix.app.system.ShizukuShell
import com.privarix.app.system.SystemActions
import com.privarix.app.ui.common.SwitchRow
import com.privarix.app.ui.rule.ActionDraft
import com.privarix.app.ui.rule.ChoiceGroup
import com.privarix.app.ui.settings.PermissionRow
import com.privarix.app.util.ActionOutcome
import com.privarix.app.util.DevLogSend
import com.privarix.app.util.L10n
import com.privarix.app.voice.VoiceCommandHelper

/**
 * Max edition: every capability is enabled and it delegates to the
 * Shizuku / system control / Lightning / voice / geofence / AI implementations.
 */
object Edition {

    /**
     * Each flag is a const val, so its value is inlined at every use site; all five flags in this
     * object are true.
     */
    const val SECTIONS_HOME =
        true

    const val HAS_AI =
        true

    const val HAS_GEOFENCE =
        true

    const val HAS_KEY_SOURCE =
        true

    const val HAS_EXTRA_FEATURES =
        true

    /**
     * The microphone permission is checked before anything is sent: on denial it returns a failed
     * outcome with a localized message and broadcasts nothing. A success outcome only means the
     * broadcast went out, not that listening started.
     */
    fun startVoice(context: Context): ActionOutcome {
        return if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActionOutcome(false, L10n.str(context, R.string.act_mic_denied))
        } else {
            // setPackage limits delivery to this app. The action string must stay the same as the
            // IntentFilter in onActivityCreate, or nothing receives it.
            context.sendBroadcast(
                Intent("com.privarix.app.START_VOICE")
                    .setPackage(context.packageName)
            )
            ActionOutcome(true, L10n.str(context, R.string.act_voice_sent))
        }
    }

    fun systemActionSummary(
        context: Context,
        action: GestureAction
    ): String {
        // Builds the summary text entirely in SystemActions; this object adds nothing.
        return SystemActions.summary(context, action)
    }

    suspend fun runSystemAction(
        context: Context,
        action: GestureAction
    ): ActionOutcome {
        // Suspends for as long as SystemActions.run does and returns its outcome unchanged.
        return SystemActions.run(context, action)
    }

    suspend fun runEditionAction(
        context: Context,
        action: GestureAction,
        runContext: RunContext
    ): ActionOutcome? {
        // The nullable result from MaxActions is passed through as is, so a null from there
        // reaches the caller as null.
        return MaxActions.run(context, action, runContext)
    }

    @Composable
    fun SystemActionEditor(
        draft: ActionDraft,
        onChange: (ActionDraft) -> Unit
    ) {
        // The fully qualified name is required: an unqualified SystemActionEditor call inside this
        // object would resolve to this same method and recurse.
        com.privarix.app.system.SystemActionEditor(draft, onChange)
    }

    /**
     * Only the steps from AsApps.upgradeAll onward run inside try blocks. An exception from the
     * log hooks, the preferences, ShizukuKeySource.init or the thread starts leaves onAppCreate
     * early, and the later steps are then skipped.
     */
    fun onAppCreate(app: Application) {
        // Stores a lambda that DevLogSend calls later, not now. It builds a JSON object string
        // with the engine self-test result as a quoted string and the key-delivery flag as a bare
        // boolean; the ctx argument is not used.
        DevLogSend.setExtra { ctx ->
            """{"engine":"${FmdCore.selfTest()}","src":${
                ShizukuKeySource.isDeliveringKeys()
            }}"""
        }
        // Builds a fresh KeySourcePrefs on each call instead of reading the cached sourcePrefs. It
        // reports the mode by enum name and the permission state in lower case.
        DevLogSend.setPrivacy { ctx ->
            val p = KeySourcePrefs(ctx)
            """{"key_source":"${p.fastMode.name}",
"shizuku_perm":"${p.permState.name.lowercase()}"}"""
        }
        // Filling the cache here means later prefs() calls reuse this instance instead of building
        // their own.
        sourcePrefs =
            KeySourcePrefs(app)
        ShizukuKeySource.init(app)
        // Each runnable runs on its own thread, so onAppCreate returns without waiting for it; the
        // threads started here have no names.
        Thread(EditionTaskRunnable(app, 0)).start()
        Thread(EditionTaskRunnable(app, 1)).start()

        try {
            // A failed upgrade is swallowed so that the rule hook and the warm-ups below still
            // run.
            AsApps.upgradeAll(app)
        } catch (_: Exception) {
        }

        // Re-primes live pre-resolution and keeps the rule's As-App in step after every rule change.
        // The safe cast leaves repo null under any other Application type, and then the hook is skipped.
        try {
            val repo = (app as? PrivaRixApp)?.ruleRepository
            val asApp = EditionRuleToggle(app)
            // Assigning afterChange replaces any hook already set on the repository. Priming runs
            // first and the As-App handler second, and each receives the same id, rule and deleted
            // flag.
            repo?.afterChange = { id, rule, deleted -> LivePreResolver.primeOnRulesChange(app); asApp(id, rule, deleted) }
        } catch (_: Exception) {
        }

        try {
            // The label "app start" goes with the prewarm request, and
            // LivePreResolver.onHandshakeAbort is handed over as the callback for an aborted
            // handshake. Throwable is caught, not just Exception.
            LiveWs.prewarm("app start", LivePreResolver::onHandshakeAbort)
        } catch (_: Throwable) {
        }

        try {
            val st = LightningSettings(app)
            // A spare live socket is opened only when neither legacy flag is set.
            if (!st.liveReaderLegacy && !st.liveSetupLegacy) {
                // takeIf turns a blank stored key into null, so a blank key and a missing key both
                // skip the open.
                val gKey = st.key(LtProviders.P.GEMINI)?.takeIf { it.isNotBlank() }
                if (gKey != null) {
                    // The key is appended to the URL as a query parameter, so the full URL string
                    // carries it.
                    LiveSpare.open(
                        "wss://generativelanguage.googleapis.com/ws/" +
                            "google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent" +
                            "?key=" + gKey,
                        "app start"
                    )
                }
            }
        } catch (_: Throwable) {
        }

        // Unlike the two earlier threads, this one is named "sfx-dur", so it can be told apart in
        // thread listings.
        Thread(EditionTaskRunnable(app, 2), "sfx-dur").start()
    }

    @JvmStatic
    fun runGuardRetire(app: Application) {
        try {
            GuardRetire.runOnce(app)
        } catch (_: Throwable) {
        }
    }

    /**
     * Has no try block, unlike runGuardRetire, so exceptions from
     * LightningSettings.retireShortcuts reach the caller.
     */
    @JvmStatic
    fun retireShortcuts(app: Application) = LightningSettings.retireShortcuts(app)

    @JvmStatic
    fun warmSfxOnStart(app: Application) {
        // setThreadPriority changes the calling thread for the rest of its life, so calling this
        // on the main thread would leave the main thread at background priority.
        try {
            Process.setThreadPriority(
                Process.THREAD_PRIORITY_BACKGROUND
            )
            // Durations are warmed every time; the live warm-up below runs only when sound effects
            // are switched on.
            LtSfx.warmDurations(app)
            if (LtSfx.sfxOn(app)) {
                LtSfx.warmLive(app, "app start")
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * An empty tag maps to the empty locale list, which AppCompat treats as following the system
     * language; this matches the "" entry in languages. Any other tag, for example "ar-EG", is
     * parsed by forLanguageTags.
     */
    fun setAppLocales(tag: String) {
        val appLocale =
            if (tag.isEmpty()) {
                LocaleListCompat.getEmptyLocaleList()
            } else {
                LocaleListCompat.forLanguageTags(tag)
            }
        AppCompatDelegate.setApplicationLocales(appLocale)
    }

    @Composable
    fun UsageLogSettings() {
        val ctx = LocalContext.current
        // remember keeps one LightningSettings for the life of this composition instead of
        // building a new one on each recomposition.
        val st = remember {
            LightningSettings(ctx)
        }
        // The initial value is read from settings only once. After that, the switch callback keeps
        // the Compose state and the stored setting equal by writing both.
        var on by remember {
            mutableStateOf(st.usageLog)
        }
        var msg by remember {
            mutableStateOf("")
        }
        // These strings are read here because stringResource can only be called during
        // composition, not inside the click lambda.
        val okMsg = stringResource(R.string.lt_usage_log_sent)
        val badMsg = stringResource(R.string.lt_usage_log_failed)
        val sendingMsg = stringResource(R.string.lt_usage_log_sending)
        Column(
            Modifier.fillMaxWidth()
        ) {
            SwitchRow(
                stringResource(R.string.lt_usage_log_title),
                on,
                testTag = "set_usage_log"
            ) {
                on =
                    it
                st.usageLog =
                    it
            }
            Text(
                stringResource(R.string.lt_usage_log_note),
                style = MaterialTheme.typography.bodySmall
            )
            // Keyed on the three messages, so the lambda is built again when they change, for
            // example after a language switch, and then shows the new texts.
            val sendClick: () -> Unit = remember(sendingMsg, okMsg, badMsg) {
                {
                    msg =
                        sendingMsg
                    // The status text goes to "sending" first, and the callback later replaces it
                    // with the success or failure text depending on ok.
                    DevLogSend.sendUsageLog { ok ->
                        msg =
                            if (ok) okMsg else badMsg
                    }
                }
            }
            // Disabled while usage logging is off, so a send is only possible with the switch on.
            TextButton(
                onClick = sendClick,
                modifier = Modifier.fillMaxWidth().testTag("set_usage_log_send"),
                enabled = on
            ) {
                Text(stringResource(R.string.lt_usage_log_send))
            }
            // No status line is shown until the first send. The polite live region makes screen
            // readers announce each change of status.
            if (msg.isNotEmpty()) {
                Text(
                    msg,
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.bodySmall
                )
            }
            var cue by remember {
                mutableStateOf(st.micCue)
            }
            // The stored values are the keys "word", "tone" and "none"; only the labels are
            // localized, so stored choices stay valid when the app language changes.
            ChoiceGroup(
                stringResource(R.string.lt_mic_cue_title),
                listOf(
                    "word" to stringResource(R.string.lt_mic_cue_word),
                    "tone" to stringResource(R.string.lt_mic_cue_tone),
                    "none" to stringResource(R.string.lt_mic_cue_none)
                ),
                cue
            ) {
                cue =
                    it
                st.micCue =
                    it
            }
            Text(
                stringResource(R.string.lt_mic_cue_note),
                style = MaterialTheme.typography.bodySmall
            )
            var beep by remember {
                mutableStateOf(st.micBeep)
            }
            SwitchRow(
                stringResource(R.string.lt_mic_beep_switch),
                beep,
                testTag = "set_mic_beep"
            ) {
                beep =
                    it
                st.micBeep =
                    it
            }
            Text(
                stringResource(R.string.lt_mic_beep_note),
                style = MaterialTheme.typography.bodySmall
            )
            TextButton(
                onClick = {
                    LtSfx.openCredits(ctx)
                },
                modifier = Modifier.fillMaxWidth().testTag("set_sound_credits")
            ) {
                Text(stringResource(R.string.lt_sound_credits))
            }
            // UsageLogDefaults(ctx) is called during composition and its result becomes the click
            // handler, so a new handler is built on every recomposition. The same holds for the
            // two buttons below.
            TextButton(
                onClick = UsageLogDefaults(ctx),
                modifier = Modifier.fillMaxWidth().testTag("set_defaults60")
            ) {
                Text(stringResource(R.string.lt_defaults60))
            }
            TextButton(
                onClick = UsageLogCallManage(ctx),
                modifier = Modifier.fillMaxWidth().testTag("set_callmgmt1010")
            ) {
                Text(stringResource(R.string.lt_callmgmt1010))
            }
            TextButton(
                onClick = UsageLogScheduled(ctx),
                modifier = Modifier.fillMaxWidth().testTag("set_sched60")
            ) {
                Text(stringResource(R.string.lt_sched60))
            }
        }
    }

    fun openLightning(c: Context) {
        // The false argument is passed to LightningActivity.intent unchanged.
        c.startActivity(LightningActivity.intent(c, false))
    }

    fun notificationListenerEnabled(context: Context): Boolean {
        // Reports whether the notification listener is enabled, as decided by
        // FmdNotificationListener.
        return FmdNotificationListener.enabled(context)
    }

    fun wantsForegroundService(context: Context): Boolean {
        // The foreground service is wanted exactly when the Shizuku key source wants to run.
        return ShizukuKeySource.wantsToRun(context)
    }

    fun onForegroundCreate(context: Context) {
        // These three hooks tie the key source to the foreground service: create starts it, each
        // start command refreshes it and destroy stops it.
        ShizukuKeySource.start(context)
    }

    fun onForegroundStartCommand() {
        ShizukuKeySource.refresh()
    }

    fun onForegroundDestroy() {
        ShizukuKeySource.stop()
    }

    fun externalKeysReading(): Boolean {
        // Answers from ShizukuKeySource only, so nothing else counts as an external key reader
        // here.
        return ShizukuKeySource.isReading()
    }

    fun acceptExternalKey(context: Context): Boolean {
        // Returns true for AUTO and SHIZUKU_ONLY and false only for ACCESSIBILITY_ONLY.
        return prefs(context).fastMode != KeySourceMode.ACCESSIBILITY_ONLY
    }

    fun acceptAccessibilityKey(
        context: Context
    ): Boolean {
        // Works together with acceptExternalKey. SHIZUKU_ONLY accepts only external keys,
        // ACCESSIBILITY_ONLY only accessibility keys, and AUTO accepts external keys always and
        // accessibility keys only while Shizuku is not delivering. The when has no else branch, so
        // adding a new KeySourceMode entry stops this from compiling until the entry is handled.
        return when (
            prefs(context).fastMode
        ) {
            KeySourceMode.SHIZUKU_ONLY -> {
                false
            }

            KeySourceMode.AUTO -> {
                !ShizukuKeySource.isDeliveringKeys()
            }

            KeySourceMode.ACCESSIBILITY_ONLY -> {
                true
            }
        }
    }

    fun onActivityCreate(activity: ComponentActivity) {
        // Starts the foreground service before the voice setup below, whenever the Shizuku source
        // wants to run.
        if (ShizukuKeySource.wantsToRun(activity)) {
            GestureForegroundService.ensureRunning(activity)
        }
        // Each call creates its own helper and receiver, so calling it twice for one activity
        // registers two receivers that both start listening on a single broadcast.
        val voiceHelper =
            VoiceCommandHelper(
                activity
            )
        // Receives the in-app broadcast sent by startVoice().
        val voiceReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    context: Context?,
                    intent: Intent?
                ) {
                    voiceHelper.startListening()
                }
            }
        val filter =
            IntentFilter("com.privarix.app.START_VOICE")
        // Both branches register the receiver as not exported, so broadcasts from other apps do
        // not reach it. API 33 and above use the platform overload, and older versions go through
        // ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(
                voiceReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            ContextCompat.registerReceiver(
                activity,
                voiceReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        activity.lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                // Unregisters on destroy so the activity is not leaked through the receiver. The
                // catch covers a receiver that is already unregistered, so voiceHelper.stop()
                // still runs.
                override fun onDestroy(owner: LifecycleOwner) {
                    try {
                        activity.unregisterReceiver(
                            voiceReceiver
                        )
                    } catch (ignored: Exception) {
                    }
                    voiceHelper.stop()
                }
            }
        )
    }

    @Composable
    fun KeySourceSettings(
        onRefreshed: () -> Unit
    ) {
        // viewModel() with the default key returns the same MaxSettingsViewModel for the same
        // owner, so this screen and ExtraFeatureSettings share one instance when shown under the
        // same owner.
        val vm: MaxSettingsViewModel =
            viewModel()
        val context = LocalContext.current
        // Starts from the cached Shizuku UI state for the first frame, then the poller
        // replaces it with a refreshed value.
        val shizukuDelegate = remember {
            mutableStateOf(vm.shizukuUi())
        }
        val ui by shizukuDelegate
        // LaunchedEffect(Unit) starts the poller once, and it is cancelled when this composable
        // leaves composition.
        LaunchedEffect(Unit) {
            pollShizukuState(vm, shizukuDelegate)
        }
        // The listener is removed on dispose. Otherwise Shizuku would keep calling into a
        // composition that has left the screen.
        DisposableEffect(Unit, effect = ShizukuListenerEffect(vm, onRefreshed, shizukuDelegate))
        val lifecycleOwner = LocalLifecycleOwner.current
        // Permission may change outside the app, for example in the Shizuku app or a permission
        // dialog, so re-apply Shizuku and refresh the card on every resume.
        LifecycleResumeEffect(Unit, lifecycleOwner) {
            vm.applyShizuku()
            shizukuDelegate.value = vm.shizukuUi()
            // Nothing is undone on pause; the refresh only runs on resume.
            onPauseOrDispose { }
        }
        Column(Modifier.fillMaxWidth()) {
            // The engine is read on each composition, so the status text follows whatever FmdCore
            // reports at that moment.
            val engine = FmdCore.engine
            Text(
                stringResource(
                    R.string.engine_status,
                    stringResource(
                        if (engine == FmdCore.Engine.RUST) {
                            R.string.engine_rust
                        } else {
                            R.string.engine_kotlin
                        }
                    )
                ),
                style = MaterialTheme.typography.titleSmall
            )
            // The Kotlin engine is treated as a fallback and shown in the error colour with its
            // reason. ABI-mismatch and load failures include FmdCore.fallbackDetail, while
            // self-test failures do not.
            if (engine == FmdCore.Engine.KOTLIN) {
                Text(
                    when (FmdCore.fallback) {
                        FmdCore.Fallback.ABI_MISMATCH -> stringResource(R.string.engine_fb_abi, FmdCore.fallbackDetail)
                        FmdCore.Fallback.SELF_TEST -> stringResource(R.string.engine_fb_selftest)
                        else -> stringResource(R.string.engine_fb_load, FmdCore.fallbackDetail)
                    },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
            } else {
                Text(
                    stringResource(R.string.engine_rust_hint),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            HorizontalDivider(
                Modifier.padding(vertical = 12.dp)
            )

            Text(
                stringResource(R.string.shizuku_title),
                style = MaterialTheme.typography.titleMedium
            )

            Spacer(
                Modifier.height(8.dp)
            )
            // ShizukuCardContent returns a lambda with a scope receiver, which is invoked here
            // with the Card's own scope; the button label below is built the same way.
            Card(Modifier.fillMaxWidth()) { ShizukuCardContent(shizukuDelegate, context).invoke(this) }
            // Disabled once the permission is granted. The request refreshes the UI state right
            // away; a later grant arrives through the listener or on resume.
            Button(
                onClick = RequestShizukuAction(vm, context, shizukuDelegate),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                enabled = !ui.granted,
                content = { ShizukuButtonLabel(shizukuDelegate).invoke(this) }
            )
            // The click handler comes from OpenShizukuAppAction(vm), built during composition.
            OutlinedButton(
                onClick = OpenShizukuAppAction(vm),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.shizuku_open))
            }
            Spacer(
                Modifier.height(8.dp)
            )
            Text(
                stringResource(
                    R.string.shizuku_source_title
                ),
                style = MaterialTheme.typography.titleSmall
            )
            // selectableGroup marks the rows as one radio group for accessibility services.
            Column(Modifier.selectableGroup()) {
                // One row is built for each KeySourceMode entry. The whole row is the click
                // target, with the radio button role, and its handler writes the new mode into the
                // shared state.
                KeySourceMode.entries.forEach { option ->
                    Row(
                        verticalAlignment =
                            Alignment.CenterVertically,
                        modifier =
                            Modifier.fillMaxWidth()
                                .selectable(
                                    selected = ui.mode == option,
                                    role = Role.RadioButton,
                                    onClick = SetKeySourceModeAction(vm, option, shizukuDelegate)
                                )
                                .padding(
                                    vertical =
                                    6.dp
                                )
                    ) {
                        // onClick is null so the row alone handles clicks and the radio button is
                        // not a second, separate target.
                        RadioButton(
                            selected = ui.mode == option,
                            onClick = null
                        )
                        Column(Modifier.padding(start = 8.dp)) {
                            Text(stringResource(option.labelRes))
                            Text(stringResource(option.hintRes), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }

    @Composable
    fun ExtraFeatureSettings() {
        val vm: MaxSettingsViewModel =
            viewModel()
        // The switch shows the value from the view model's flow. Toggling calls setVoiceEnabled,
        // and the new state only appears once the flow emits it.
        val on by vm.voiceEnabled.collectAsState()
        val context = LocalContext.current
        Column(Modifier.fillMaxWidth()) {
            Text(
                stringResource(R.string.fingerprint_title),
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(
                Modifier.height(8.dp)
            )
            Card(Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.fingerprint_hint),
                    Modifier.padding(12.dp)
                )
            }
            // The handler object is built from the view model by OpenFingerprintPromptAction.
            Button(
                onClick = OpenFingerprintPromptAction(vm),
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            ) {
                Text(stringResource(R.string.fingerprint_title))
            }
            HorizontalDivider(
                Modifier.padding(vertical = 12.dp)
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.voice_enable),
                    Modifier.weight(1f)
                )
                Switch(
                    checked = on,
                    onCheckedChange = {
                        vm.setVoiceEnabled(it)
                    }
                )
            }
            Text(
                stringResource(R.string.voice_hint),
                style = MaterialTheme.typography.bodySmall
            )
            HorizontalDivider(
                Modifier.padding(vertical = 12.dp)
            )
            SectionTitleMax(stringResource(R.string.lt_title))
            Text(
                stringResource(R.string.lt_settings_hint),
                style = MaterialTheme.typography.bodySmall
            )
            Button(
                onClick = {
                    openLightning(context)
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            ) {
                Text(stringResource(R.string.lt_title))
            }
            HorizontalDivider(
                Modifier.padding(vertical = 12.dp)
            )
            // The AI section is drawn with its own content, between the Lightning block and the
            // final divider.
            AiSettingsSection()

            HorizontalDivider(
                Modifier.padding(vertical = 12.dp)
            )
        }
    }

    @Composable
    fun AiAssistantScreen(onBack: () -> Unit, onOpenRule: (Long) -> Unit) {
        // Fully qualified for the same reason as SystemActionEditor: an unqualified call would
        // resolve to this method.
        com.privarix.app.ai.AiAssistantScreen(onBack, onOpenRule)
    }

    fun scheduleGeofences(
        context: Context,
        rules: List<Pair<Long, TriggerConfig>>
    ) {
        // Each pair holds a rule id and its trigger; Geofences.schedule receives the whole list in
        // one call.
        Geofences.schedule(context, rules)
    }

    /**
     * The microphone is the only runtime permission this edition adds.
     */
    val extraRuntimePermissions: List<String> =
        listOf(Manifest.permission.RECORD_AUDIO)

    @Composable
    fun ExtraPermissionRows() {
        val context = LocalContext.current
        Column(Modifier.fillMaxWidth()) {
            // The grant check runs during composition and does not observe changes, so a grant
            // made elsewhere shows only after the next recomposition.
            PermissionRow(
                stringResource(R.string.perm_mic),
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.RECORD_AUDIO
                ) ==
                    PackageManager.PERMISSION_GRANTED
            )
        }
    }

    /**
     * The first entry's empty tag stands for the system language and reaches setAppLocales as "",
     * which becomes the empty locale list. Every other tag is a language tag for forLanguageTags.
     */
    val languages: List<L10n.Option> =
        listOf(
            L10n.Option(
                "",
                R.string.lang_system
            ),
            L10n.Option(
                "ar",
                R.string.lang_ar
            ),
            L10n.Option(
                "ar-AE",
                R.string.lang_ar_ae
            ),
            L10n.Option(
                "ar-SA",
                R.string.lang_ar_sa
            ),
            L10n.Option(
                "ar-KW",
                R.string.lang_ar_kw
            ),
            L10n.Option(
                "ar-QA",
                R.string.lang_ar_qa
            ),
            L10n.Option(
                "ar-BH",
                R.string.lang_ar_bh
            ),
            L10n.Option(
                "ar-OM",
                R.string.lang_ar_om
            ),
            L10n.Option(
                "ar-IQ",
                R.string.lang_ar_iq
            ),
            L10n.Option(
                "ar-YE",
                R.string.lang_ar_ye
            ),
            L10n.Option(
                "ar-SY",
                R.string.lang_ar_sy
            ),
            L10n.Option(
                "ar-LB",
                R.string.lang_ar_lb
            ),
            L10n.Option(
                "ar-JO",
                R.string.lang_ar_jo
            ),
            L10n.Option(
                "ar-PS",
                R.string.lang_ar_ps
            ),
            L10n.Option(
                "ar-EG",
                R.string.lang_ar_eg
            ),
            L10n.Option(
                "ar-SD",
                R.string.lang_ar_sd
            ),
            L10n.Option(
                "ar-LY",
                R.string.lang_ar_ly
            ),
            L10n.Option(
                "ar-TN",
                R.string.lang_ar_tn
            ),
            L10n.Option(
                "ar-DZ",
                R.string.lang_ar_dz
            ),
            L10n.Option(
                "ar-MA",
                R.string.lang_ar_ma
            ),
            L10n.Option(
                "en",
                R.string.lang_en
            )
        )

    fun decorateNotification(
        context: Context,
        localized: Context,
        builder: NotificationCompat.Builder
    ) {
        // context is used to build the PendingIntent, and localized only to look up the action
        // label, so the label follows the app language. NEW_TASK is added because context need not
        // be an activity.
        val contentIntent =
            PendingIntent.getActivity(
                context,
                3,
                Intent(
                    context,
                    FingerprintPromptActivity::class.java
                ).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        // Icon 0 is passed, so the action carries no icon resource of its own.
        builder.addAction(
            0,
            localized.getString(
                R.string.notif_action_fingerprint
            ),
            contentIntent
        )
    }

    @Volatile
    private var sourcePrefs: KeySourcePrefs? =
        null

    suspend fun shizukuShell(
        context: Context,
        cmd: String
    ): Boolean? {
        // Three possible results: true or false from the command's ok flag, and null when exec
        // throws anything, so callers can tell a failed run apart from a command that ran and was
        // not ok.
        return try {
            ShizukuShell.exec(
                context,
                cmd
            ).ok
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Builds the instance lazily on first use if onAppCreate has not cached one yet, then reuses
     * it.
     */
    private fun prefs(context: Context): KeySourcePrefs {
        var p =
            sourcePrefs
        if (p == null) {
            p =
                KeySourcePrefs(
                    context
                )
            sourcePrefs =
                p
        }
        return p
    }
}
