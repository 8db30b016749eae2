/*
 * Draws the body of the Shizuku settings card from one snapshot of the ShizukuUi state: a
 * description, three status rows, a reader status line, optional last-error and last-line text,
 * and a reboot note. Because the state is read through the MutableState, writing a new value to it
 * recomposes this content. The ColumnScope argument is not used, and layout comes from the inner
 * padded Column.
 */
package com.privarix.app.edition

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privarix.app.R
import com.privarix.app.data.repository.KeySourceMode
import com.privarix.app.ui.settings.PermissionRow

internal class ShizukuCardContent(
    private val shizukuDelegate: androidx.compose.runtime.MutableState<MaxSettingsViewModel.ShizukuUi>,
    private val context: Context,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // The state is read once so every row in this pass uses the same snapshot.
        val state = shizukuDelegate.value
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.shizuku_body),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            // Installed shows as true whenever Shizuku is running, so a running service never
            // appears as not installed.
            PermissionRow(stringResource(R.string.shizuku_installed), state.installed || state.running)
            PermissionRow(stringResource(R.string.shizuku_running), state.running)
            PermissionRow(stringResource(R.string.shizuku_granted), state.granted)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the label take the spare width, which pushes the status text to
                // the end.
                Text(
                    stringResource(R.string.shizuku_reader),
                    modifier = Modifier.weight(1f),
                )
                // The first match wins. Delivering beats reading, and ACCESSIBILITY_ONLY mode
                // shows disabled only when neither is active; every other case shows stopped. For
                // example, reading in that mode still shows reading.
                val readerText = when {
                    state.delivering -> stringResource(R.string.shz_reader_delivering)
                    state.reading -> stringResource(R.string.shz_reader_reading)
                    state.mode == KeySourceMode.ACCESSIBILITY_ONLY ->
                        stringResource(R.string.shz_reader_disabled)
                    else -> stringResource(R.string.shz_reader_stopped)
                }
                Text(readerText)
            }
            // lastError is a function of Context. It is resolved here with the held context and
            // inserted into the error format; null shows nothing.
            state.lastError?.let { err ->
                Text(
                    stringResource(R.string.shz_last_error, err(context)),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Empty or whitespace-only last lines are skipped.
            if (!state.lastLine.isBlank()) {
                Text(
                    stringResource(R.string.shz_last_line, state.lastLine),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.shizuku_reboot_note),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
