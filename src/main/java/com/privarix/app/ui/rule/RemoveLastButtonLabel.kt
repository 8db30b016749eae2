/*
 * Renders the localized remove last string as a Text, resolved from app resources.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

@Composable
private fun RemoveLastButtonLabel() {
    Text(stringResource(R.string.seq_remove_last))
}
