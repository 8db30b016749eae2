/*
 * Holds every setting of this screen in remembered MutableState, seeded once from the view model
 * and the preference objects. Rows in the main column open a popup by writing a string key into
 * popupState, and the `when` below draws the matching SettingsPopup. Each slider's onChange action
 * receives only its state, while its onDone action also receives the preference object. A polling
 * loop refreshes the status texts every 500 ms while any popup is open, and each ON_RESUME rereads
 * the service flag and the volume status through refreshStatus. MsSlider snaps values to a step
 * grid, and PermissionRow shows whether a permission is granted or denied.
 */
package com.privarix.app.ui.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bralavan.screenreader.service.MixMode
import com.privarix.app.R
import com.privarix.app.data.repository.InstantTriggerPrefs
import com.privarix.app.data.repository.VolumeTimingPrefs
import com.privarix.app.edition.Edition
import com.privarix.app.ui.common.SettingRow
import com.privarix.app.ui.common.SettingsPopup
import com.privarix.app.ui.common.UsageLogButton
import com.privarix.app.util.DeviceStateMonitor
import com.privarix.app.util.DispatchLog
import com.privarix.app.util.InstantTriggers
import com.privarix.app.util.L10n
import com.privarix.app.util.MixReader
import kotlin.math.roundToLong
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit, vm: SettingsViewModel = viewModel()) {
    val context = LocalContext.current
    // Each setting keeps both its State object and a delegated value. The State objects go to the
    // action classes so they can write to them, and composition reads the delegated value.
    // `remember` seeds the value only once, so later changes in the view model show up only when
    // refreshStatus writes them.
    val serviceOnState = remember { mutableStateOf(vm.isServiceEnabled) }
    val serviceOn by serviceOnState
    val volumeStatusState = remember { mutableStateOf(vm.volumeStatusAr()) }
    var volumeStatus by volumeStatusState

    // timing itself is read again on every recomposition, but the slider states below are seeded
    // from its getters only once. They are stored as Float because Slider works in Float; for
    // example, a long press of 600 ms starts as 600f.
    val timing = vm.volumeTiming
    val longMsState = remember { mutableStateOf(timing.getLongPressMs().toFloat()) }
    val longMs by longMsState
    val minGapMsState = remember { mutableStateOf(timing.getMinGapMs().toFloat()) }
    val minGapMs by minGapMsState
    val maxGapMsState = remember { mutableStateOf(timing.getMaxGapMs().toFloat()) }
    val maxGapMs by maxGapMsState
    val quietMsState = remember { mutableStateOf(timing.getQuietMs().toFloat()) }
    val quietMs by quietMsState
    val earlyFireState = remember { mutableStateOf(timing.getEarlyFire()) }
    val earlyFire by earlyFireState
    val speedState = remember { mutableStateOf(timing.getGestureSpeed()) }
    val speed by speedState

    val instant = vm.instantPrefs
    val instantOnState = remember { mutableStateOf(instant.enabled) }
    val instantOn by instantOnState
    val dwellMsState = remember { mutableStateOf(instant.dwellMs.toFloat()) }
    val dwellMs by dwellMsState
    val cooldownMsState = remember { mutableStateOf(instant.cooldownMs.toFloat()) }
    val cooldownMs by cooldownMsState
    // These status texts are read here only once. While a popup is open, the polling loop below
    // overwrites them.
    val instantStatusState = remember { mutableStateOf(InstantTriggers.statusText(context)) }
    var instantStatus by instantStatusState
    // No separate State handle is kept here, because only the polling loop writes this value and
    // only the phone popup reads it.
    var phoneState by remember { mutableStateOf(DeviceStateMonitor.phoneStatusText(context)) }
    val deviceStateState = remember { mutableStateOf(DeviceStateMonitor.statusTextAr(context)) }
    var deviceState by deviceStateState
    val dispatchLogState = remember { mutableStateOf(DispatchLog.textAr(context)) }
    var dispatchLog by dispatchLogState
    val showLanguageState = remember { mutableStateOf(false) }
    val showLanguage by showLanguageState
    // null means no popup is shown. A non-null key must match one of the branches in the `when`
    // below, and a key with no branch falls into `else` and draws nothing.
    val popupState = remember { mutableStateOf<String?>(null) }
    val popup by popupState
    val mixOnState = remember { mutableStateOf(MixReader.isOn(context)) }
    val mixOn by mixOnState
    // The language is captured once, so the dialog's selected mark compares options against this
    // remembered tag and not against a fresh read.
    val langTag = remember { vm.languageTag() }

    // This callback is invoked both by the ON_RESUME observer and by the engine popup's
    // Edition.KeySourceSettings callback.
    val refreshStatus = RefreshStatusAction(vm, serviceOnState, volumeStatusState)

    // While a popup is open, keep its live status texts fresh
    LaunchedEffect(popup != null) {
        // The effect is keyed on whether any popup is open, so moving from one popup to another
        // does not restart the loop. `popup` is read from state on each pass, so the loop also
        // stops once it becomes null. All five texts are refreshed whichever popup is showing, and
        // delay is where cancellation takes effect when the key changes.
        while (popup != null) {
            volumeStatus = vm.volumeStatusAr()
            deviceState = DeviceStateMonitor.statusTextAr(context)
            phoneState = DeviceStateMonitor.phoneStatusText(context)
            dispatchLog = DispatchLog.textAr(context)
            instantStatus = InstantTriggers.statusText(context)
            delay(500)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on lifecycleOwner, so a new owner gets a newly registered observer. The
    // value returned at the end is the effect's disposal result and receives both the owner and
    // the observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshStatus()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsSettingsScreenKt.settingsTitle,
                navigationIcon = { SettingsTopBarContent(onBack).Content() },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // A tag not found in L10n.OPTIONS leaves currentLang null, and the row then shows the
            // lang_system label.
            val currentLang = L10n.OPTIONS.firstOrNull { it.tag == langTag }
            val langName = stringResource(currentLang?.nameRes ?: R.string.lang_system)
            UsageLogButton()
            SettingRow(stringResource(R.string.lang_title), langName, "set_lang", ShowLanguageAction(showLanguageState))
            Edition.UsageLogSettings()
            SettingRow(
                stringResource(R.string.settings_service_heading),
                stringResource(if (serviceOn) R.string.service_row_on else R.string.service_row_off),
                "set_service",
                OpenAccessibilityAction(vm),
            )
            // Only "very_fast" and "custom" have their own labels. Any other stored value,
            // including "fast", is labelled as gs_fast.
            val speedLabel = stringResource(
                when (speed) {
                    "very_fast" -> R.string.gs_very_fast
                    "custom" -> R.string.gs_custom
                    else -> R.string.gs_fast
                }
            )
            SettingRow(
                stringResource(R.string.mix_reader_title),
                stringResource(if (mixOn) R.string.mix_reader_now_on else R.string.mix_reader_now_off),
                "set_mixreader",
                MixReaderAction(context, mixOnState, popupState),
            )
            SettingRow(stringResource(R.string.gs_title), speedLabel, "set_speed", PopupSpeedAction(popupState))
            // These rows show no value text, so they pass testTag and onClick by name and skip the
            // value argument.
            SettingRow(stringResource(R.string.volume_title), testTag = "set_volume", onClick = PopupVolumeAction(popupState))
            SettingRow(
                stringResource(R.string.instant_title),
                stringResource(if (instantOn) R.string.rules_on else R.string.rules_off),
                "set_instant",
                PopupInstantAction(popupState),
            )
            SettingRow(stringResource(R.string.set_engine), testTag = "set_engine", onClick = PopupEngineAction(popupState))
            SettingRow(stringResource(R.string.set_extra), testTag = "set_extra", onClick = PopupExtraAction(popupState))
            SettingRow(stringResource(R.string.permissions_guide), testTag = "set_perms", onClick = PopupPermsAction(popupState))
            SettingRow(stringResource(R.string.advanced_title), testTag = "set_advanced", onClick = PopupAdvancedAction(popupState))
            SettingRow(stringResource(R.string.notes_title), testTag = "set_notes", onClick = PopupNotesAction(popupState))
        }
    }

    // Only one popup key is held at a time, so opening a popup always replaces the current one.
    // Every branch closes by setting the key back to null.
    when (popup) {
        "speed" -> SettingsPopup(stringResource(R.string.gs_title), { popupState.value = null }, "popup_speed") {
            Text(stringResource(R.string.gs_hint), style = MaterialTheme.typography.bodySmall)
            Column(Modifier.selectableGroup()) {
                val options = listOf(
                    "fast" to R.string.gs_fast,
                    "very_fast" to R.string.gs_very_fast,
                    "custom" to R.string.gs_custom,
                )
                for ((key, label) in options) {
                    // The whole row is the selectable target with the RadioButton role, and the
                    // RadioButton's onClick is null. This way a tap anywhere on the row selects
                    // the option and accessibility sees one radio item. heightIn keeps the touch
                    // target at least 48 dp tall.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = speed == key,
                                role = Role.RadioButton,
                                onClick = SetGestureSpeedAction(key, timing, speedState),
                            )
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = speed == key, onClick = null)
                        Text(stringResource(label), Modifier.padding(start = 8.dp))
                    }
                }
            }
            // This follows the same pattern as the radio rows. toggleable on the Row handles taps
            // and semantics, and the Switch gets a null onCheckedChange so it only displays the
            // state.
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = earlyFire,
                        role = Role.Switch,
                        onValueChange = SetEarlyFireAction(timing, earlyFireState),
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.early_fire_title))
                    Text(stringResource(R.string.early_fire_hint), style = MaterialTheme.typography.bodySmall)
                }
                Switch(checked = earlyFire, onCheckedChange = null)
            }
        }

        "volume" -> SettingsPopup(stringResource(R.string.volume_title), { popupState.value = null }, "popup_volume") {
            // The card content is invoked with the Card's ColumnScope as receiver and reads the
            // volume status and dispatch log through their State objects. Because of that, updates
            // from the polling loop appear here.
            Card(Modifier.fillMaxWidth(), content = { SettingsCardContent(volumeStatusState, dispatchLogState).invoke(this) })
            // The minimum gap moves in 10 ms steps, finer than the 50 ms steps of the other volume
            // sliders.
            MsSlider(
                stringResource(R.string.volume_min_gap),
                stringResource(R.string.volume_min_gap_hint),
                minGapMs,
                VolumeTimingPrefs.MIN_GAP_RANGE,
                10,
                MinGapSliderAction(minGapMsState),
                // Max gap is pushed up when it would sit less than 100 ms above the new minimum.
                ApplyMinGapAction(timing, minGapMsState, maxGapMsState),
            )
            // The max gap's onDone action also receives the min gap state, so the two values can
            // be checked against each other when the drag ends.
            MsSlider(
                stringResource(R.string.volume_max_gap),
                stringResource(R.string.volume_max_gap_hint),
                maxGapMs,
                VolumeTimingPrefs.MAX_GAP_RANGE,
                50,
                MaxGapSliderAction(maxGapMsState),
                ClampMaxGapAction(timing, maxGapMsState, minGapMsState),
            )
            MsSlider(
                stringResource(R.string.volume_quiet),
                stringResource(R.string.volume_quiet_hint),
                quietMs,
                VolumeTimingPrefs.QUIET_RANGE,
                50,
                QuietSliderAction(quietMsState),
                SetQuietMsAction(timing, quietMsState),
            )
            MsSlider(
                stringResource(R.string.volume_long),
                stringResource(R.string.volume_long_hint),
                longMs,
                VolumeTimingPrefs.LONG_RANGE,
                50,
                LongMsChange(longMsState),
                LongMsSave(timing, longMsState),
            )
            // The reset action receives all four slider states, so the sliders jump to the
            // restored values at once, without waiting for a recomposition that rereads timing.
            TextButton(
                onClick = ResetGapsAction(timing, minGapMsState, maxGapMsState, quietMsState, longMsState),
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsSettingsScreenKt.volumeResetLabel,
            )
        }

        "instant" -> SettingsPopup(stringResource(R.string.instant_title), { popupState.value = null }, "popup_instant") {
            // The toggle action receives the instant prefs and the state, so flipping the switch
            // both stores the new value and redraws it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = instantOn,
                        role = Role.Switch,
                        onValueChange = InstantEnabledLambda(instant, instantOnState),
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.instant_enable), Modifier.weight(1f))
                Switch(checked = instantOn, onCheckedChange = null)
            }
            Card(Modifier.fillMaxWidth()) {
                with(InstantStatusContent(instantStatusState)) { Content() }
            }
            // Dwell moves in 50 ms steps and cooldown in 100 ms steps, each within its
            // InstantTriggerPrefs range.
            MsSlider(
                stringResource(R.string.instant_dwell),
                stringResource(R.string.instant_dwell_hint),
                dwellMs,
                InstantTriggerPrefs.DWELL_RANGE,
                50,
                DwellMsLambda(dwellMsState),
                ApplyDwellMsAction(instant, dwellMsState),
            )
            MsSlider(
                stringResource(R.string.instant_cooldown),
                stringResource(R.string.instant_cooldown_hint),
                cooldownMs,
                InstantTriggerPrefs.COOLDOWN_RANGE,
                100,
                CooldownMsLambda(cooldownMsState),
                ApplyCooldownMsAction(instant, cooldownMsState),
            )
            TextButton(
                onClick = ResetTriggerDefaultsAction(instant, dwellMsState, cooldownMsState),
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsSettingsScreenKt.instantResetLabel,
            )
        }

        "mixreader" -> SettingsPopup(stringResource(R.string.mix_reader_title), { popupState.value = null }, "popup_mixreader") {
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = mixOn,
                        role = Role.Switch,
                        onValueChange = MixModeToggleLambda(context, mixOnState),
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.mix_reader_mode), Modifier.weight(1f))
                Switch(checked = mixOn, onCheckedChange = null)
            }
            // This is a plain call made when the branch composes, not observed state. The hint
            // therefore changes only when this popup composes again.
            if (!MixMode.isServiceConnected()) {
                Text(stringResource(R.string.mix_reader_service_off), style = MaterialTheme.typography.bodySmall)
            }
            Card(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.mix_reader_service_hint), Modifier.padding(12.dp))
            }
            Card(Modifier.fillMaxWidth(), content = ComposableSingletonsSettingsScreenKt.mixReaderHintCard)
            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when context is not an
            // Activity context.
            OutlinedButton(
                onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.enable_mix_reader_service))
            }
            OutlinedButton(
                onClick = OpenReaderSettingsAction(context),
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsSettingsScreenKt.openReaderLabel,
            )
        }

        "engine" -> SettingsPopup(stringResource(R.string.set_engine), { popupState.value = null }, "popup_engine") {
            // Changes made in the edition's key source settings call refreshStatus, so the service
            // row and the volume status are reread right away.
            Edition.KeySourceSettings { refreshStatus() }
        }

        "extra" -> SettingsPopup(stringResource(R.string.set_extra), { popupState.value = null }, "popup_extra") {
            Text(stringResource(R.string.extra_hint))
            ComposableSingletonsSettingsScreenKt.extraFeatureSettings()
        }

        "perms" -> SettingsPopup(stringResource(R.string.permissions_guide), { popupState.value = null }, "popup_perms") {
            Edition.ExtraPermissionRows()
            // Each permission check runs only when this branch composes. A grant made in the app
            // settings screen shows up here only after a recomposition.
            PermissionRow(
                stringResource(R.string.perm_call),
                ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
                    PackageManager.PERMISSION_GRANTED,
            )
            PermissionRow(
                stringResource(R.string.perm_contacts),
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED,
            )
            OutlinedButton(
                onClick = AppSettingsIntentAction(context),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                content = ComposableSingletonsSettingsScreenKt.openAppPermissionsLabel,
            )
        }

        "advanced" -> SettingsPopup(stringResource(R.string.advanced_title), { popupState.value = null }, "popup_advanced") {
            // These rows lead on to the "phone" and "device" popups. Since only one key is held at
            // a time, the advanced popup is replaced, not stacked.
            SettingRow(stringResource(R.string.phone_status_title), testTag = "set_phone_status", onClick = SelectPhonePopupAction(popupState))
            SettingRow(stringResource(R.string.device_state_title), testTag = "set_device", onClick = SelectDevicePopupAction(popupState))
        }

        "phone" -> SettingsPopup(stringResource(R.string.phone_status_title), { popupState.value = null }, "popup_phone") {
            // phoneState is kept current by the polling loop, which runs while this popup is open.
            Text(phoneState, style = MaterialTheme.typography.bodyMedium)
        }

        "device" -> SettingsPopup(stringResource(R.string.device_state_title), { popupState.value = null }, "popup_device") {
            Card(Modifier.fillMaxWidth()) {
                with(DeviceStatusCardContent(deviceStateState, dispatchLogState)) { Content() }
            }
        }

        "notes" -> SettingsPopup(stringResource(R.string.notes_title), { popupState.value = null }, "popup_notes") {
            ComposableSingletonsSettingsScreenKt.notesBody()
        }

        else -> {}
    }

    // The language dialog uses its own flag, separate from popupState, so it is shown or hidden
    // independently of the popups.
    if (showLanguage) {
        AlertDialog(
            onDismissRequest = ShowLanguageOffAction(showLanguageState),
            confirmButton = {
                TextButton(onClick = ShowLanguageOffAction(showLanguageState), content = ComposableSingletonsSettingsScreenKt.cancelLabel)
            },
            title = ComposableSingletonsSettingsScreenKt.languageTitle,
            text = {
                Column(
                    Modifier
                        .selectableGroup()
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Every option is compared with the remembered langTag. The option action
                    // receives that tag, the view model and the dialog flag.
                    for (option in L10n.OPTIONS) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = option.tag == langTag,
                                    role = Role.RadioButton,
                                    onClick = LanguageOptionAction(option, langTag, vm, showLanguageState),
                                )
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = option.tag == langTag, onClick = null)
                            Text(stringResource(option.nameRes), Modifier.padding(start = 8.dp))
                        }
                    }
                }
            },
        )
    }
}

/**
 * Draws a titled millisecond slider that snaps to a step grid measured from range.first. Each move
 * goes to onChange, and onDone runs once a drag or tap finishes. The visible label is hidden from
 * accessibility, while the Slider carries the title as its description and the value as its state.
 */
@Composable
private fun MsSlider(
    title: String,
    hint: String,
    value: Float,
    range: LongRange,
    step: Int,
    onChange: (Float) -> Unit,
    onDone: () -> Unit,
) {
    // Slider's steps counts only the stops between the two ends, hence the -1. For a range of
    // 0..1000 with step 50, (1000/50)-1 = 19 inner stops, giving 21 positions. A span shorter than
    // one step gives -1, which is raised to 0 below.
    val stepsExclusive = ((range.last - range.first) / step).toInt() - 1
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
    ) {
        // The value is rounded for display only. The state keeps whatever Float onChange stored.
        val label = stringResource(R.string.ms_value, title, value.roundToLong())
        val valueOnly = stringResource(R.string.delay_value, value.roundToLong())
        // The slider itself announces title and value, so the label is hidden from accessibility
        Text(
            label,
            modifier = Modifier.clearAndSetSemantics(MsSliderSemanticsLambda),
            style = MaterialTheme.typography.titleSmall,
        )
        Slider(
            value = value,
            onValueChange = { raw ->
                // Snap to the step grid measured from the start of the range
                val snapped = ((raw - range.first) / step).roundToLong() * step
                onChange((snapped + range.first).coerceIn(range.first, range.last).toFloat())
            },
            modifier = Modifier.semantics {
                contentDescription = title
                stateDescription = valueOnly
            },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = stepsExclusive.coerceAtLeast(0),
            onValueChangeFinished = onDone,
        )
        Text(hint, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Merging the descendants makes the title and the granted or denied text read as one accessibility
 * node.
 */
@Composable
fun PermissionRow(title: String, granted: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true, properties = PermissionRowSemanticsLambda)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f))
        Text(stringResource(if (granted) R.string.perm_granted else R.string.perm_denied))
    }
}

/** Rereads the accessibility service state and the volume status into the screen's state. */
internal fun refreshStatus(vm: SettingsViewModel, serviceOn: MutableState<Boolean>, volumeStatus: MutableState<String>) {
    // Writing into the shared MutableState objects is what makes the service row and the volume
    // card recompose with the new values.
    serviceOn.value = vm.isServiceEnabled
    volumeStatus.value = vm.volumeStatusAr()
}
