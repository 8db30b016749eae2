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
    // These values are snapshots taken at first composition. Each one is refreshed only by the
    // resume observer, the polling loop, or the handler that changes it.
    var serviceOn by remember { mutableStateOf(vm.isServiceEnabled()) }
    var volumeStatus by remember { mutableStateOf(vm.volumeStatusAr()) }

    val timing = vm.volumeTiming
    // The stored values are Longs, but Slider works on Float. They are converted here and
    // truncated back with toLong when saved.
    var longMs by remember { mutableStateOf(timing.getLongPressMs().toFloat()) }
    var minGapMs by remember { mutableStateOf(timing.getMinGapMs().toFloat()) }
    var maxGapMs by remember { mutableStateOf(timing.getMaxGapMs().toFloat()) }
    var quietMs by remember { mutableStateOf(timing.getQuietMs().toFloat()) }
    var earlyFire by remember { mutableStateOf(timing.getEarlyFire()) }
    var speed by remember { mutableStateOf(timing.getGestureSpeed()) }

    val instant = vm.instantPrefs
    var instantOn by remember { mutableStateOf(instant.enabled) }
    var dwellMs by remember { mutableStateOf(instant.dwellMs.toFloat()) }
    var cooldownMs by remember { mutableStateOf(instant.cooldownMs.toFloat()) }
    var instantStatus by remember { mutableStateOf(InstantTriggers.statusText(context)) }
    var phoneState by remember { mutableStateOf(DeviceStateMonitor.phoneStatusText(context)) }
    var deviceState by remember { mutableStateOf(DeviceStateMonitor.statusTextAr(context)) }
    var dispatchLog by remember { mutableStateOf(DispatchLog.textAr(context)) }
    var showLanguage by remember { mutableStateOf(false) }
    var popup by remember { mutableStateOf<String?>(null) }
    var mixOn by remember { mutableStateOf(MixReader.isOn(context)) }
    // The language tag is read once per composition lifetime. A change made through vm.setLanguage
    // is not reflected in langTag until this screen is recreated.
    val langTag = remember { vm.languageTag() }

    fun refreshStatus() {
        serviceOn = vm.isServiceEnabled()
        volumeStatus = vm.volumeStatusAr()
    }

    // While a popup is open, keep its live status texts fresh
    LaunchedEffect(popup != null) {
        // All five status texts are polled regardless of which popup is showing. This keeps any
        // popup's live view current at the cost of the unused reads.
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
    // Service state and volume status are refreshed on every resume. Returning from system
    // accessibility settings then shows the new state without a manual reload.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshStatus()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the owner changes or the screen leaves composition, so a
        // stale owner never keeps calling refreshStatus.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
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
            // An unknown or absent tag falls back to the system-language label instead of failing.
            val currentLang = L10n.OPTIONS.firstOrNull { it.tag == langTag }
            val langName = stringResource(currentLang?.nameRes ?: R.string.lang_system)
            UsageLogButton()
            SettingRow(stringResource(R.string.lang_title), langName, "set_lang") { showLanguage = true }
            Edition.UsageLogSettings()
            SettingRow(
                stringResource(R.string.settings_service_heading),
                stringResource(if (serviceOn) R.string.service_row_on else R.string.service_row_off),
                "set_service",
            ) { vm.openAccessibilitySettings() }
            // Any speed value other than "very_fast" or "custom", including "fast" and unexpected
            // stored strings, is labelled as fast.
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
            ) {
                // MixReader state is reread just before the popup opens, so the switch starts from
                // the current value rather than the one captured at first composition.
                mixOn = MixReader.isOn(context)
                popup = "mixreader"
            }
            SettingRow(stringResource(R.string.gs_title), speedLabel, "set_speed") { popup = "speed" }
            SettingRow(stringResource(R.string.volume_title), testTag = "set_volume") { popup = "volume" }
            SettingRow(
                stringResource(R.string.instant_title),
                stringResource(if (instantOn) R.string.rules_on else R.string.rules_off),
                "set_instant",
            ) { popup = "instant" }
            SettingRow(stringResource(R.string.set_engine), testTag = "set_engine") { popup = "engine" }
            SettingRow(stringResource(R.string.set_extra), testTag = "set_extra") { popup = "extra" }
            SettingRow(stringResource(R.string.permissions_guide), testTag = "set_perms") { popup = "perms" }
            SettingRow(stringResource(R.string.advanced_title), testTag = "set_advanced") { popup = "advanced" }
            SettingRow(stringResource(R.string.notes_title), testTag = "set_notes") { popup = "notes" }
        }
    }

    // Only one popup can be open at a time, and any unrecognized key shows nothing.
    when (popup) {
        "speed" -> SettingsPopup(stringResource(R.string.gs_title), { popup = null }, "popup_speed") {
            Text(stringResource(R.string.gs_hint), style = MaterialTheme.typography.bodySmall)
            Column(Modifier.selectableGroup()) {
                val options = listOf(
                    "fast" to R.string.gs_fast,
                    "very_fast" to R.string.gs_very_fast,
                    "custom" to R.string.gs_custom,
                )
                for ((key, label) in options) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .selectable(
                                selected = speed == key,
                                role = Role.RadioButton,
                                onClick = {
                                    speed = key
                                    timing.setGestureSpeed(key)
                                },
                            )
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null because the whole row is the selectable target. This
                        // avoids two separate click targets and a duplicate accessibility
                        // announcement.
                        RadioButton(selected = speed == key, onClick = null)
                        Text(stringResource(label), Modifier.padding(start = 8.dp))
                    }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = earlyFire,
                        role = Role.Switch,
                        onValueChange = {
                            earlyFire = it
                            timing.setEarlyFire(it)
                        },
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.early_fire_title))
                    Text(stringResource(R.string.early_fire_hint), style = MaterialTheme.typography.bodySmall)
                }
                // The row's toggleable handles input, so the Switch is display-only.
                Switch(checked = earlyFire, onCheckedChange = null)
            }
        }

        "volume" -> SettingsPopup(stringResource(R.string.volume_title), { popup = null }, "popup_volume") {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(volumeStatus)
                    Text(dispatchLog, style = MaterialTheme.typography.bodySmall)
                }
            }
            MsSlider(
                stringResource(R.string.volume_min_gap),
                stringResource(R.string.volume_min_gap_hint),
                minGapMs,
                VolumeTimingPrefs.MIN_GAP_RANGE,
                10,
                { minGapMs = it },
                {
                    // The setter may adjust maxGapMs to keep the pair consistent. Reading it back
                    // keeps the other slider in step with what was actually stored.
                    timing.setMinGapMs(minGapMs.toLong())
                    // Only the float shown on screen is refreshed here. This slider's own value
                    // stays as dragged even if the stored minimum ends up different.
                    maxGapMs = timing.getMaxGapMs().toFloat()
                },
            )
            MsSlider(
                stringResource(R.string.volume_max_gap),
                stringResource(R.string.volume_max_gap_hint),
                maxGapMs,
                VolumeTimingPrefs.MAX_GAP_RANGE,
                50,
                { maxGapMs = it },
                {
                    // The mirror of the min-gap case: after storing the max gap, the stored min
                    // gap is re-read in case the setter moved it.
                    timing.setMaxGapMs(maxGapMs.toLong())
                    minGapMs = timing.getMinGapMs().toFloat()
                },
            )
            MsSlider(
                stringResource(R.string.volume_quiet),
                stringResource(R.string.volume_quiet_hint),
                quietMs,
                VolumeTimingPrefs.QUIET_RANGE,
                50,
                { quietMs = it },
                { timing.setQuietMs(quietMs.toLong() },)
            )
            MsSlider(
                stringResource(R.string.volume_long),
                stringResource(R.string.volume_long_hint),
                longMs,
                VolumeTimingPrefs.LONG_RANGE,
                50,
                { longMs = it },
                { timing.setLongPressMs(longMs.toLong() },)
            )
            // After the reset, every slider's float is reread from the prefs so the UI matches the
            // restored defaults.
            TextButton(
                onClick = {
                    timing.resetDefaults()
                    minGapMs = timing.getMinGapMs().toFloat()
                    maxGapMs = timing.getMaxGapMs().toFloat()
                    quietMs = timing.getQuietMs().toFloat()
                    longMs = timing.getLongPressMs().toFloat()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.volume_reset))
            }
        }

        "instant" -> SettingsPopup(stringResource(R.string.instant_title), { popup = null }, "popup_instant") {
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = instantOn,
                        role = Role.Switch,
                        onValueChange = {
                            instantOn = it
                            instant.enabled = it
                        },
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.instant_enable), Modifier.weight(1f))
                Switch(checked = instantOn, onCheckedChange = null)
            }
            Card(Modifier.fillMaxWidth()) {
                Text(instantStatus, Modifier.padding(12.dp))
            }
            MsSlider(
                stringResource(R.string.instant_dwell),
                stringResource(R.string.instant_dwell_hint),
                dwellMs,
                InstantTriggerPrefs.DWELL_RANGE,
                50,
                { dwellMs = it },
                { instant.dwellMs = dwellMs.toLong() },
            )
            MsSlider(
                stringResource(R.string.instant_cooldown),
                stringResource(R.string.instant_cooldown_hint),
                cooldownMs,
                InstantTriggerPrefs.COOLDOWN_RANGE,
                100,
                { cooldownMs = it },
                { instant.cooldownMs = cooldownMs.toLong() },
            )
            // As with the volume reset, the floats are reread from the stored defaults afterwards.
            TextButton(
                onClick = {
                    instant.resetDefaults()
                    dwellMs = instant.dwellMs.toFloat()
                    cooldownMs = instant.cooldownMs.toFloat()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.instant_reset))
            }
        }

        "mixreader" -> SettingsPopup(stringResource(R.string.mix_reader_title), { popup = null }, "popup_mixreader") {
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(
                        value = mixOn,
                        role = Role.Switch,
                        onValueChange = {
                            MixReader.setOn(context, it)
                            mixOn = it
                        },
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.mix_reader_mode), Modifier.weight(1f))
                Switch(checked = mixOn, onCheckedChange = null)
            }
            // This is checked only at composition time, and nothing in the polling loop triggers
            // recomposition for it. The notice can therefore stay stale until something else
            // recomposes the popup.
            if (!MixMode.isServiceConnected()) {
                Text(stringResource(R.string.mix_reader_service_off), style = MaterialTheme.typography.bodySmall)
            }
            Card(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.mix_reader_service_hint), Modifier.padding(12.dp))
            }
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
        }

        "engine" -> SettingsPopup(stringResource(R.string.set_engine), { popup = null }, "popup_engine") {
            // The callback lets the edition-specific key source UI ask for a status refresh after
            // it changes something.
            Edition.KeySourceSettings { refreshStatus() }
        }

        "extra" -> SettingsPopup(stringResource(R.string.set_extra), { popup = null }, "popup_extra") {
            Text(stringResource(R.string.extra_hint))
        }

        "perms" -> SettingsPopup(stringResource(R.string.permissions_guide), { popup = null }, "popup_perms") {
            Edition.ExtraPermissionRows()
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
                onClick = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
            ) {
                Text(stringResource(R.string.open_app_settings))
            }
        }

        "advanced" -> SettingsPopup(stringResource(R.string.advanced_title), { popup = null }, "popup_advanced") {
            // Rows here replace the current popup rather than stacking on top of it. Closing
            // "phone" or "device" therefore returns to the main list, not to "advanced".
            SettingRow(stringResource(R.string.phone_status_title), testTag = "set_phone_status") { popup = "phone" }
            SettingRow(stringResource(R.string.device_state_title), testTag = "set_device") { popup = "device" }
        }

        "phone" -> SettingsPopup(stringResource(R.string.phone_status_title), { popup = null }, "popup_phone") {
            Text(phoneState, style = MaterialTheme.typography.bodyMedium)
        }

        "device" -> SettingsPopup(stringResource(R.string.device_state_title), { popup = null }, "popup_device") {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(deviceState)
                    Text(dispatchLog, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        "notes" -> SettingsPopup(stringResource(R.string.notes_title), { popup = null }, "popup_notes") {
            Text(stringResource(R.string.notes_body))
        }

        else -> {}
    }

    if (showLanguage) {
        AlertDialog(
            onDismissRequest = { showLanguage = false },
            confirmButton = {
                TextButton(onClick = { showLanguage = false }) {
                    Text(stringResource(R.string.close))
                }
            },
            title = { Text(stringResource(R.string.lang_title)) },
            text = {
                Column(
                    Modifier
                        .selectableGroup()
                        .verticalScroll(rememberScrollState()),
                ) {
                    for (option in L10n.OPTIONS) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = option.tag == langTag,
                                    role = Role.RadioButton,
                                    onClick = {
                                        showLanguage = false
                                        if (option.tag != langTag) {
                                            vm.setLanguage(option.tag)
                                        }
                                    },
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
 * This is a millisecond slider over a LongRange. The caller owns the value: it feeds the float
 * back in as value and receives updates through onChange, which means a caller that ignores
 * onChange freezes the slider.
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
    // Slider's steps counts the stops strictly between the two ends, so a range of 0..500 with
    // step 50 gives 500 / 50 - 1 = 9 inner stops and 11 positions in all. When the step is larger
    // than the span the result goes negative, which is why it is coerced to zero below.
    val stepsExclusive = ((range.last - range.first) / step).toInt() - 1
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
    ) {
        val label = stringResource(R.string.ms_value, title, value.roundToLong())
        val valueOnly = stringResource(R.string.delay_value, value.roundToLong())
        // The slider itself announces title and value, so the label is hidden from accessibility
        Text(
            label,
            modifier = Modifier.clearAndSetSemantics { },
            style = MaterialTheme.typography.titleSmall,
        )
        // The snapped value is passed up through onChange on every drag frame, but nothing is
        // written to the prefs until onValueChangeFinished fires onDone. The preferences therefore
        // see one write per gesture rather than one per frame.
        Slider(
            value = value,
            onValueChange = { raw ->
                // Snap to the step grid measured from the start of the range
                val snapped = ((raw - range.first) / step).roundToLong() * step
                onChange((snapped + range.first).coerceIn(range.first, range.last).toFloat())
            },
            modifier = Modifier.semantics {
                // The title and the bare value are given explicitly here because the visible label
                // is cleared from semantics above.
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

@Composable
fun PermissionRow(title: String, granted: Boolean) {
    // Merging descendants makes the title and its granted/denied text read as one accessibility
    // node.
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f))
        Text(stringResource(if (granted) R.string.perm_granted else R.string.perm_denied))
    }
}
