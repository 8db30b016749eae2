package com.privarix.app.ui.rule

import android.view.KeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.data.model.VolumeSequence

/**
 * The M3 dialog hosting the volume-sequence builder. The keys are buffered
 * locally so confirming hands them to [onDone] in one go. Live preview and
 * validation come from [VolumeSequence.resolve].
 */
@Composable
private fun SequenceBuilderDialog(
    initial: List<Int>,
    onDismiss: () -> Unit,
    onDone: (List<Int>) -> Unit,
) {
    // The buffer starts from initial and changes only inside this dialog. Dismissing drops the
    // edits, and only OK passes the buffer to onDone.
    var keys by remember { mutableStateOf(initial) }
    // Resolve is skipped for an empty buffer, so null means "nothing entered yet". With null, no
    // hint is shown below the buttons and OK stays disabled, as it does for an Invalid result.
    val resolved = if (keys.isEmpty()) null else VolumeSequence.resolve(keys)
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onDone(keys) },
                enabled = resolved != null && resolved !is VolumeSequence.Resolved.Invalid,
            ) { Text(stringResource(R.string.ok)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.action_manage_sequence)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The hint shows 2 as the lower bound and VolumeSequence.MAX_LEN as the upper
                // bound. Only the upper bound is enforced here, by disabling the add buttons.
                Text(
                    stringResource(R.string.seq_custom_hint, 2, VolumeSequence.MAX_LEN),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The spoken form needs a Context, so ctx is captured outside the composable
                // lambdas.
                val current = if (keys.isEmpty()) stringResource(R.string.seq_empty)
                else VolumeSequence.spoken(ctx, keys)
                val currentLabel = stringResource(R.string.seq_current, current)
                // When the buffer is empty, the same empty label is used for the visible arrows
                // and the spoken label, so both describe the same state.
                val arrows = if (keys.isEmpty()) stringResource(R.string.seq_empty) else VolumeSequence.arrows(keys)
                // The arrows are read out as the spoken form of the sequence.
                Text(
                    arrows,
                    modifier = Modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = currentLabel },
                    style = MaterialTheme.typography.headlineMedium,
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Disabled once the sequence is full so the user
                    // gets immediate feedback that the cap was reached.
                    val full = keys.size >= VolumeSequence.MAX_LEN
                    // The labels are read here because stringResource is composable and cannot be
                    // called inside the semantics lambda. The buttons show only an arrow glyph, so
                    // these labels are what a screen reader announces.
                    val addUpLabel = stringResource(R.string.seq_add_up)
                    val addDownLabel = stringResource(R.string.seq_add_down)
                    Button(
                        onClick = { keys = keys + KeyEvent.KEYCODE_VOLUME_UP },
                        modifier = Modifier.weight(1f).semantics { contentDescription = addUpLabel },
                        enabled = !full,
                    ) { Text("\u2191") }
                    // Each add appends to the end of the buffer, so the order of taps is the order
                    // of the stored sequence.
                    Button(
                        onClick = { keys = keys + KeyEvent.KEYCODE_VOLUME_DOWN },
                        modifier = Modifier.weight(1f).semantics { contentDescription = addDownLabel },
                        enabled = !full,
                    ) { Text("\u2193") }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Backspace removes only the last key. It is disabled when the buffer is
                    // empty, so dropLast never runs on an empty list.
                    OutlinedButton(
                        onClick = { keys = keys.dropLast(1) },
                        modifier = Modifier.weight(1f),
                        enabled = keys.isNotEmpty(),
                    ) { Text("\u232B") }
                    // Clear empties the buffer, which turns resolved back to null and disables OK.
                    OutlinedButton(
                        onClick = { keys = emptyList() },
                        modifier = Modifier.weight(1f),
                        enabled = keys.isNotEmpty(),
                    ) { Text("\u2715") }
                }

                // At most one hint line is shown, taken from the resolve result. Existing names
                // the built-in action the keys already map to, and Invalid shows its reason in the
                // error color.
                resolved?.let {
                    when (it) {
                        is VolumeSequence.Resolved.Sequence ->
                            Text(
                                stringResource(R.string.seq_ok_hint),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        is VolumeSequence.Resolved.Existing ->
                            Text(
                                stringResource(
                                    R.string.seq_maps_existing,
                                    stringResource(it.type.labelRes),
                                ),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        is VolumeSequence.Resolved.Invalid ->
                            Text(
                                stringResource(it.reasonRes),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                    }
                }
            }
        },
    )
}
