/*
 * Three cards for the rule editor. PermissionNeedsCard narrows the given needs to those not yet
 * granted. It checks again after a lifecycle resume or a grant attempt by bumping a counter used
 * as a remember key. RecorderCard follows UiRecorder's recording flow: it starts a recording with
 * this app's package name and passes the stopped recording's gestures to onRecorded.
 * AsAppRulePanel shows whether the saved rule is turned into its own app, runs enable or disable
 * off the main thread and announces the returned message.
 */
package com.privarix.app.ui.rule

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.privarix.app.R
import com.privarix.app.data.model.GestureAction
import com.privarix.app.engine.UiRecorder
import com.privarix.app.shortcuts.AsApps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the permissions the trigger and actions need and are not granted yet, each with a grant
 * button; hidden when nothing is missing.
 */
@Composable
fun PermissionNeedsCard(needs: List<PermissionNeeds.Need>) {
    val ctx = LocalContext.current
    // Bumped after each grant attempt so the granted checks are read again.
    var round by remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer moves to a new owner if LocalLifecycleOwner changes;
    // onDispose removes it so it never outlives the card.
    DisposableEffect(lifecycle) {
        // A resume, for example after coming back from a settings screen, bumps round, so a
        // permission granted outside the app is picked up without another tap.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) round++ }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The result map is ignored: any answer just bumps round, and granted() alone decides what is
    // still missing.
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { round++ }
    // granted() is not observable state, so round is what makes this list update. Example: two
    // needs, one granted in the dialog; round goes from 0 to 1 and missing shrinks to one entry.
    val missing = remember(needs, round) { needs.filterNot { PermissionNeeds.granted(ctx, it) } }
    if (missing.isEmpty()) return
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(stringResource(R.string.perm_needed_title), style = MaterialTheme.typography.titleSmall)
            missing.forEach { need ->
                Text(stringResource(need.explainRes), style = MaterialTheme.typography.bodySmall)
                val special = need.special
                // Needs with a special value go through PermissionNeeds.openSpecial, while the
                // others launch the runtime request with their perms as an array.
                if (special != null) {
                    OutlinedButton({ PermissionNeeds.openSpecial(ctx, special); round++ }, Modifier.fillMaxWidth()) {
                        Box(content = ComposableSingletonsEditRuleCardsKt.openSettingsLabel)
                    }
                } else {
                    Button({ request.launch(need.perms.toTypedArray()) }, Modifier.fillMaxWidth()) {
                        Box(content = ComposableSingletonsEditRuleCardsKt.grantLabel)
                    }
                }
            }
        }
    }
}

/**
 * Records taps in other apps through the accessibility service and hands them over as actions
 * when the recording is stopped.
 */
@Composable
fun RecorderCard(onRecorded: (List<GestureAction>) -> Unit) {
    val ctx = LocalContext.current
    // The flag comes from UiRecorder's shared flow, so the card switches between start and stop
    // controls whenever recording starts or stops.
    val recording by UiRecorder.recording.collectAsState()
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Hint(stringResource(if (recording) R.string.rec_running_hint else R.string.rec_hint))
            if (recording) {
                Text(stringResource(R.string.rec_running), style = MaterialTheme.typography.bodyMedium)
                Row {
                    // stop() returns the recorded gestures; only this button passes them on, while
                    // cancel calls stop() and drops the result.
                    Button({ onRecorded(UiRecorder.stop()) }, Modifier.weight(1f)) { Text(stringResource(R.string.rec_stop_add)) }
                    OutlinedButton({ UiRecorder.stop() }, Modifier.weight(1f)) {
                        Box(content = ComposableSingletonsEditRuleCardsKt.cancelRecordingLabel)
                    }
                }
            } else {
                Button({ UiRecorder.start(ctx.packageName) }, Modifier.fillMaxWidth()) {
                    Box(content = ComposableSingletonsEditRuleCardsKt.startRecordingLabel)
                }
            }
        }
    }
}

/**
 * Turns the rule into its own launcher app ("As App") or back. The rule must be saved first,
 * since the app is bound to its id.
 */
@Composable
fun AsAppRulePanel(ruleId: Long, name: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var round by remember { mutableIntStateOf(0) }
    Hint(stringResource(R.string.trig_as_app_hint))
    // A ruleId of 0 or less counts as not yet saved, and a blank name also stops here. Example: a
    // new rule with id 0 shows only the save-first hint.
    if (ruleId <= 0L || name.isBlank()) {
        Hint(stringResource(R.string.asapp_save_first), true)
        return
    }
    // AsApps.isOn is read again only when round changes, which happens after each enable or
    // disable finishes.
    val on = remember(ruleId, round) { AsApps.isOn(ctx, ruleId) }
    val message = remember { SpokenMessage() }
    Announce(message)
    var text by message
    Button(
        {
            scope.launch {
                // enable/disable return the message to show: the app's name or why it failed.
                text = withContext(Dispatchers.IO) {
                    if (on) AsApps.disable(ctx, ruleId) else AsApps.enable(ctx, ruleId, name)
                }
                // Bumped after the message is set, so isOn is read again and the button label
                // switches between its installing and uninstalling strings.
                round++
            }
        },
        Modifier.fillMaxWidth(),
    ) { Text(stringResource(if (on) R.string.asapp_uninstalling else R.string.asapp_installing)) }
}
