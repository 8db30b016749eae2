/*
 * Builds the content of the trigger-picker dropdown. For each TriggerGroup except POWER it draws a
 * title, an optional hint, and then that group's rows. Gesture rows use GestureDropdownItemClick,
 * preset rows use GestureDropdownPresetClick and the custom row uses GestureDropdownCustomClick.
 * All three close the menu by writing false to the same expandedDelegate. The caller supplies the
 * callbacks and owns the expanded state, and context is used only to build each preset's spoken
 * name.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import android.content.Context

import com.privarix.app.R
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.TriggerGroup
import com.privarix.app.data.model.VolumeSequence

/**
 * onSelect receives one gesture, onSequence receives a preset's key list and onCustomSequence
 * takes no arguments; expandedDelegate is passed to every row's handler.
 */
internal class GestureDropdownMenu(
    private val onCustomSequence: () -> Unit,
    private val context: Context,
    private val onSequence: (List<Int>) -> Unit,
    private val expandedDelegate: MutableState<Boolean>,
    private val onSelect: (GestureType) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Builds the trigger menu one group at a time in TriggerGroup.entries order. A group with no
     * picker entries still gets its title, and SEQUENCES still gets its presets and custom item.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Grouped once per call, so each group's gestures keep their order in pickerEntries.
        val grouped = GestureType.pickerEntries.groupBy { it.group }
        // Trace for one group: title, hint if any, then presets and the custom row if it is
        // SEQUENCES, then its own gestures. So SEQUENCES ends with any gestures that belong to it.
        TriggerGroup.entries.forEach { group ->
            // Power triggers are not offered in this picker
            if (group != TriggerGroup.POWER) {
                val title = stringResource(group.titleRes)
                // Title and hint are plain Text with no click handler, so tapping them neither
                // selects anything nor closes the menu.
                Text(
                    title,
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        .semantics(mergeDescendants = false, properties = HideSemanticsLambda),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
                // A hintRes of 0 means the group has no hint, so no hint line is drawn.
                if (group.hintRes != 0) {
                    // The guard keeps stringResource from being called with 0, which is not a
                    // valid resource id.
                    val hint = stringResource(group.hintRes)
                    Text(
                        hint,
                        Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Sequence presets and the custom-sequence item come after the group header and
                // before any ordinary gestures in that group.
                if (group == TriggerGroup.SEQUENCES) {
                    // Each preset's label formats g_vol_seq_named with
                    // VolumeSequence.spoken(context, preset). That one string then feeds both the
                    // row's text and its content description.
                    VolumeSequence.PRESETS.forEach { preset ->
                        val label = stringResource(
                            R.string.g_vol_seq_named,
                            VolumeSequence.spoken(
                                context,
                                preset
                            )
                        )
                        // The preset's formatted label is attached to the item's modifier as well
                        // as shown as text.
                        val presetModifier = Modifier.semantics(
                            mergeDescendants = false,
                            properties = GestureDropdownPresetSemantics(label)
                        )
                        // The text slot builds a fresh GestureDropdownPresetText inside a lambda,
                        // showing the label plus the preset's arrows, while onClick takes the
                        // handler object directly.
                        DropdownMenuItem(
                            text = { GestureDropdownPresetText(preset, label).invoke() },
                            onClick = GestureDropdownPresetClick(onSequence, preset, expandedDelegate),
                            modifier = presetModifier,
                        )
                    }
                    // The custom-sequence item always follows the presets, even when PRESETS is
                    // empty.
                    DropdownMenuItem(
                        text = GestureDropdownCustomText,
                        onClick = GestureDropdownCustomClick(onCustomSequence, expandedDelegate),
                    )
                }
                // A group with no picker gestures maps to null, and orEmpty turns that into no
                // items.
                grouped[group].orEmpty().forEach { gesture ->
                    DropdownMenuItem(
                        text = { GestureDropdownItemText(gesture).invoke() },
                        onClick = GestureDropdownItemClick(onSelect, gesture, expandedDelegate),
                    )
                }
            }
        }
    }
}
