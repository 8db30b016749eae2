/*
 * Draws a card body: a description, the current volume status and the latest dispatch log entry,
 * stacked top to bottom in a column with 16 dp padding.
 */
package com.privarix.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.privarix.app.R

import androidx.compose.foundation.layout.ColumnScope

/**
 * Reading either state's value during composition means a change to it recomposes the text that
 * shows it.
 */
class SettingsCardContent(
    private val volumeStatus: MutableState<String>,
    private val dispatchLog: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The ColumnScope argument is not used; the content builds its own Column inside.
     */
    @Composable
    override fun invoke(GridLayout: ColumnScope) {
            val modifier = Modifier
            // Only the column is padded; the spacers below reuse the bare modifier, so they add
            // height alone.
            val padded = modifier.padding(16.dp)

            // Padded column
            Column(padded, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val typography = MaterialTheme.typography
            val textUtils: String = stringResource(R.string.volume_body)
            Text(textUtils, style = typography.bodyMedium)

            Spacer(modifier.height(8.dp))
            Text(stringResource(R.string.volume_status_label), style = typography.titleSmall)

            Text(volumeStatus.value, style = typography.bodySmall)

            Spacer(modifier.height(4.dp))
            Text(stringResource(R.string.dispatch_log_title), style = typography.titleSmall)

            // Only the last line of the dispatch log is shown
            val Properties = dispatchLog.value.lineSequence().lastOrNull() ?: ""
            // A log that ends in a newline shows an empty line here, because lineSequence yields a
            // trailing empty entry.
            Text(Properties, style = typography.bodySmall)
            }
    }
}
