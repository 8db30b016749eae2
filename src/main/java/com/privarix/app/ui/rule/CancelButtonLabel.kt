/*
 * Renders the localized cancel string as a Text, resolved against the current configuration.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

@Composable
private fun CancelButtonLabel() {
    Text(stringResource(R.string.cancel))
}
