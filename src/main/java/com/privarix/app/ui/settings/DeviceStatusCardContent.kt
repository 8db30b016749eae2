/*
 * Draws the device status card body as a column with 16dp padding. It shows a device status line,
 * an 8dp gap, a dispatch-log title and then the log text. The two lines of text come from the
 * deviceState and dispatchLog holders through deviceStatusText and dispatchLogText.
 */
package com.privarix.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privarix.app.R

class DeviceStatusCardContent(
    private val deviceState: MutableState<String>,
    private val dispatchLog: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp)) {
            Text(
                deviceStatusText(deviceState),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The gap separates the status line from the log section that follows.
            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.dispatch_log_title), style = MaterialTheme.typography.titleSmall)
            Text(
                dispatchLogText(dispatchLog),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
