/*
 * Shows a centred notice that the service is off, with a button that opens accessibility settings
 * through the view model. The button then reads back whether the service is enabled and stores it
 * in the caller's serviceOn state.
 */
package com.privarix.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.privarix.app.R

/**
 * The ColumnScope receiver means this can only be called inside a Column.
 */
@Composable
internal fun ColumnScope.ServiceDisabledCard(
    vm: HomeViewModel,
    serviceOn: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.service_disabled),
            style = MaterialTheme.typography.bodyLarge
        )
        Button(
            onClick = OpenAccessibilityAction(vm, serviceOn)
        ) { Text(stringResource(R.string.open_accessibility)) }
    }
}
