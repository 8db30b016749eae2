package com.privarix.app.ui.rule

import android.content.Context
import android.content.Intent
import android.provider.ContactsContract
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.privarix.app.R
import com.privarix.app.data.model.Variable
import com.privarix.app.util.UiInteraction
import kotlin.math.roundToInt

@Composable
private fun UiInteractionEditor(
    draft: ActionDraft,
    onChange: (ActionDraft) -> Unit,
    localVars: List<Variable> = emptyList()
) {
    // Missing values fall back to a click on the focused element so the editor can render before
    // the defaults are stored.
    val mode = draft.mode ?: "CLICK"
    val target = draft.target ?: "FOCUS"
    // Store the defaults so the action always carries a mode and a target.
    LaunchedEffect(Unit) {
        if (draft.mode == null || draft.target == null) {
            onChange(draft.copy(mode = mode, target = target))
        }
    }
    Text(
        stringResource(R.string.ui_kind_title),
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleSmall
    )
    Column(Modifier.selectableGroup()) {
        UiInteraction.MODES.forEach { m ->
            RadioRow(stringResource(UiInteraction.modeLabel(m)), mode == m) {
                onChange(draft.copy(mode = m, target = target))
            }
        }
    }
    // Modes other than TYPE, WAIT and READ_TEXT take no extra input.
    when (mode) {
        "TYPE" -> DynText(
            draft.extra ?: "",
            { onChange(draft.copy(mode = mode, target = target, extra = it)) },
            stringResource(R.string.ui_type_text),
            localVars
        )
        "WAIT" -> Hint(stringResource(R.string.ui_wait_mode_hint))
        "READ_TEXT" -> TextField(
            value = draft.extra ?: "",
            onValueChange = { onChange(draft.copy(mode = mode, target = target, extra = it.trim().take(40))) },
            label = { Text(stringResource(R.string.ui_read_text_hint)) },
            supportingText = { Text(stringResource(R.string.ui_read_text_help)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
    Text(
        stringResource(R.string.ui_target_title),
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleSmall
    )
    Column(Modifier.selectableGroup()) {
        RadioRow(stringResource(R.string.ui_target_focus), target == "FOCUS") {
            onChange(draft.copy(mode = mode, target = "FOCUS"))
        }
        RadioRow(stringResource(R.string.ui_target_text), target == "TEXT") {
            onChange(draft.copy(mode = mode, target = "TEXT"))
        }
    }
    if (target == "TEXT") {
        TextField(
            value = draft.param,
            onValueChange = { onChange(draft.copy(param = it, mode = mode, target = target)) },
            label = { Text(stringResource(R.string.ui_target_text_hint)) },
            supportingText = { Text(stringResource(R.string.ui_target_text_help)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    } else {
        Text(stringResource(R.string.ui_focus_hint), style = MaterialTheme.typography.bodySmall)
    }
    // With no stored timeout the editor shows and edits 3 000 ms.
    val wait = draft.timeoutMs ?: 3_000L
    val tText = stringResource(R.string.ui_wait_value, wait.toInt())
    Text(
        stringResource(R.string.ui_wait_title),
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.titleSmall
    )
    val tTitle = stringResource(R.string.ui_wait_title)
    // The visible value text is hidden from accessibility services because the slider already
    // announces it as its state, which avoids reading it twice.
    Text(
        tText,
        modifier = Modifier.clearAndSetSemantics { },
        style = MaterialTheme.typography.bodyMedium
    )
    // The slider spans 0 to 10 000 ms with 19 intermediate steps, giving 21 stops 500 ms apart;
    // the rounding in onValueChange matches those stops, so 1 240 ms becomes 1 000 and 1 260 ms
    // becomes 1 500.
    Slider(
        value = wait.toFloat(),
        // Snapped to half-second steps.
        onValueChange = { onChange(draft.copy(mode = mode, target = target, timeoutMs = (it / 500f).roundToInt() * 500L)) },
        valueRange = 0f..10_000f,
        steps = 19,
        modifier = Modifier.semantics {
            contentDescription = tTitle
            stateDescription = tText
        }
    )
    Text(stringResource(R.string.ui_wait_hint), style = MaterialTheme.typography.bodySmall)
}

/**
 * Any exception from launching the picker, for example when no app handles the pick intent, is
 * reported through onFail instead of propagating.
 */
internal fun launchContactPicker(context: Context, launcher: ActivityResultLauncher<Intent>, onFail: () -> Unit) {
    try {
        launcher.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
    } catch (e: Exception) {
        onFail()
    }
}
