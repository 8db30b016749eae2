/*
 * Renders the localized pick contact string as a Text, resolved from app resources.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

@Composable
private fun PickContactButtonLabel() {
    Text(stringResource(R.string.pick_contact))
}
