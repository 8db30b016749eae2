/*
 * Builds the Compose form that edits one system action held in an ActionDraft, without keeping any
 * state of its own: each control reads the current draft and hands a modified copy to onChange.
 * SystemActionEditor first settles the mode, then shows a notice if the Shizuku shell is
 * unavailable, then the mode radios. After that it adds controls for the action type: a brightness
 * slider, hotspot name and password fields, or a list of installed accessibility services. Radio
 * is the shared row used by every single-choice list here.
 */
package com.privarix.app.system

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.data.model.ActionType
import com.privarix.app.ui.rule.ActionDraft
import kotlin.math.roundToInt

/**
 * The whole row is the selectable target with the radio-button role, so tapping the label selects
 * the option. The inner RadioButton gets a null click handler, so taps and accessibility actions
 * go only through the row.
 */
@Composable
private fun Radio(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected, null)
        Text(text, Modifier.padding(start = 8.dp))
    }
}

/**
 * The caller must feed each emitted draft back in as the new draft. Every handler copies the draft
 * it was given, so an update that is dropped leaves the form showing the old values.
 */
@Composable
fun SystemActionEditor(draft: ActionDraft, onChange: (ActionDraft) -> Unit) {
    val ctx = LocalContext.current
    val t = draft.type
    // Resolve the effective mode (defaulting by type when unset) and write that default
    // into the draft once, so a radio is already selected on the first tap.
    val mode = draft.mode ?: (if (t == ActionType.SYS_BRIGHTNESS) "LEVEL" else "TOGGLE")
    // This is keyed on the action type, so it runs again when the type changes. Until the caller
    // writes back the default, the locally computed mode still drives which radio is shown as
    // selected.
    LaunchedEffect(t) {
        if (draft.mode == null) onChange(draft.copy(mode = mode))
    }

    // Shell-availability notice: explain plainly why system actions cannot run right now.
    if (ShizukuShell.unavailableReason(ctx) != null) {
        Text(
            ShizukuShell.unavailableReason(ctx).orEmpty(),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error
        )
    }

    // Mode radios: ON / OFF / TOGGLE, or LEVEL / AUTO_ON / AUTO_OFF for brightness.
    Text(stringResource(R.string.sys_mode_title), style = MaterialTheme.typography.titleSmall,
        // 段标题标为 heading，读屏以标题身份播报；真正可操作的控件是下面的 Radio。
        modifier = Modifier.semantics { heading() })
    Column(modifier = Modifier.selectableGroup()) {
        if (t == ActionType.SYS_BRIGHTNESS) {
            // Choosing LEVEL keeps any existing level and otherwise seeds 50, so the slider starts
            // from a stored value and not an empty one.
            Radio(stringResource(R.string.sys_mode_level), mode == "LEVEL") { onChange(draft.copy(mode = "LEVEL", value = draft.value ?: 50)) }
            Radio(stringResource(R.string.sys_mode_auto_on), mode == "AUTO_ON") { onChange(draft.copy(mode = "AUTO_ON")) }
            Radio(stringResource(R.string.sys_mode_auto_off), mode == "AUTO_OFF") { onChange(draft.copy(mode = "AUTO_OFF")) }
        } else {
            Radio(stringResource(R.string.sys_mode_on), mode == "ON") { onChange(draft.copy(mode = "ON")) }
            Radio(stringResource(R.string.sys_mode_off), mode == "OFF") { onChange(draft.copy(mode = "OFF")) }
            Radio(stringResource(R.string.sys_mode_toggle), mode == "TOGGLE") { onChange(draft.copy(mode = "TOGGLE")) }
        }
    }

    // Types other than the four handled below get only the mode radios.
    when (t) {
        ActionType.SYS_BRIGHTNESS -> {
            if (mode == "LEVEL") {
                val level = draft.value ?: 50
                // A stored value outside 0..100 is clamped for display and for the slider, but it
                // is not written back unless the user moves the slider. For example, a value of
                // 130 shows as 100 and is still stored as 130.
                val pct = level.coerceIn(0, 100)
                val levelText = stringResource(R.string.sys_brightness_level, pct)
                Text(
                    levelText,
                    style = MaterialTheme.typography.bodyMedium,
                    // 数值文字对读屏隐藏，由滑块的 content description 播报标签与当前百分比。
                    modifier = Modifier.clearAndSetSemantics { },
                )
                // With steps = 19 over 0..100 the slider has 21 stops spaced 5 apart. roundToInt
                // stores the stop as a whole percent, so 45f becomes 45. Each move also forces the
                // mode to LEVEL.
                Slider(
                    value = pct.toFloat(),
                    onValueChange = { onChange(draft.copy(mode = "LEVEL", value = it.roundToInt())) },
                    modifier = Modifier.semantics { contentDescription = levelText },
                    valueRange = 0f..100f,
                    steps = 19,
                )
                Text(stringResource(R.string.sys_brightness_hint), style = MaterialTheme.typography.bodySmall)
            }
        }

        ActionType.SYS_HOTSPOT -> {
            Text(stringResource(R.string.sys_hotspot_note), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.tertiary)
            // The hotspot name is kept in param and the password in extra. Both handlers copy in
            // the resolved mode, so a draft whose mode is still null gets the default saved along
            // with the first keystroke.
            OutlinedTextField(
                value = draft.param, onValueChange = { onChange(draft.copy(param = it, mode = mode)) },
                label = { Text(stringResource(R.string.hint_hotspot_name)) }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Hotspot password is stored in the draft's extra field and shown masked.
            OutlinedTextField(
                value = draft.extra ?: "", onValueChange = { onChange(draft.copy(mode = mode, extra = it)) },
                label = { Text(stringResource(R.string.hint_hotspot_password)) },
                supportingText = { Text(stringResource(R.string.hint_hotspot_password_note)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        ActionType.SYS_SCREEN_READER -> {
            // The installed list is read once when this branch enters composition and is not
            // refreshed while the editor stays open.
            val services = remember { SystemActions.installedServices(ctx) }
            // Preselect the default screen reader when none is chosen yet.
            LaunchedEffect(Unit) {
                // This runs only once per entry into this branch. It fills the choice only while
                // param is blank and a default reader exists, so it never overwrites a choice the
                // user has already made.
                if (draft.param.isBlank()) {
                    val reader = SystemActions.defaultReader(ctx)
                    if (reader != null) {
                        onChange(draft.copy(param = reader.component, label = reader.label, mode = mode))
                    }
                }
            }
            // This list picks the screen reader for SYS_SCREEN_READER; SYS_A11Y_SERVICE has its own picker.
            Text(stringResource(R.string.sys_sr_pick), style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.semantics { heading() })
            if (services.isEmpty()) Text(stringResource(R.string.sys_sr_none_installed), style = MaterialTheme.typography.bodySmall)
            Column(modifier = Modifier.selectableGroup()) {
                // Selection compares normalized component strings, so a stored param written in a
                // different form of the same component still marks its row as selected. The click
                // stores the raw component string and the service label.
                services.forEach { s ->
                    Radio(s.label, A11yServiceList.normalize(s.component) == A11yServiceList.normalize(draft.param)) {
                        onChange(draft.copy(param = s.component, label = s.label, mode = mode))
                    }
                }
            }
            Text(stringResource(R.string.sys_sr_hint), style = MaterialTheme.typography.bodySmall)
        }

        ActionType.SYS_A11Y_SERVICE -> {
            val services = remember { SystemActions.installedServices(ctx) }
            val enabled = remember { SystemActions.enabledComponents(ctx) }
            val onNow = stringResource(R.string.sys_a11y_on_now)
            // 段标题标为 heading，读屏以标题身份播报。
            Text(stringResource(R.string.sys_a11y_pick), style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.semantics { heading() })
            if (services.isEmpty()) Text(stringResource(R.string.sys_sr_none_installed), style = MaterialTheme.typography.bodySmall)
            Column(modifier = Modifier.selectableGroup()) {
                // A service is flagged as on when its component is in the enabled set, which is
                // read once. The row shows pickerText plus the on-now suffix, but the draft stores
                // s.label, so the saved label does not include that suffix.
                services.forEach { s ->
                    val on = A11yServiceList.contains(enabled, s.component)
                    val chosen = SystemActions.pickerText(ctx, s)
                    val label = chosen + if (on) " · " + onNow else ""
                    Radio(label, A11yServiceList.normalize(s.component) == A11yServiceList.normalize(draft.param)) {
                        onChange(draft.copy(param = s.component, label = s.label, mode = mode))
                    }
                }
            }
            Text(stringResource(R.string.sys_a11y_hint), style = MaterialTheme.typography.bodySmall)
        }
        else -> Unit
    }
}
