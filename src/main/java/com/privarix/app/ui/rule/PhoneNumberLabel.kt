/*
 * Renders the localized phone number string as a Text, resolved from app resources.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

@Composable
private fun PhoneNumberLabel() {
    Text(stringResource(R.string.phone_number))
}
