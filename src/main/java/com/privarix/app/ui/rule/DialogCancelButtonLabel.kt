/*
 * Renders the same cancel string resource as a Text, resolved against the current configuration.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

@Composable
private fun DialogCancelButtonLabel() {
    Text(stringResource(R.string.cancel))
}
