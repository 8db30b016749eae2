/*
 * Draws the instant-trigger status body as a column with 16dp padding. It shows a fixed
 * explanatory string, an 8dp gap and then the current status text, which instantStatusText builds
 * from the instantStatus holder.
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

class InstantStatusContent(
    private val instantStatus: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(com.privarix.app.R.string.instant_body), style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(8.dp))
            Text(
                instantStatusText(instantStatus),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
