/*
 * Renders the localized custom sequence title string as a Text from app resources.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

@Composable
private fun CustomSequenceTitle() {
    Text(stringResource(R.string.seq_custom_title))
}
