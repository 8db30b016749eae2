/*
 * Renders the localized open app permissions string as a Text, resolved from app resources.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

@Composable
private fun OpenAppPermissionsButtonLabel() {
    Text(stringResource(R.string.open_app_permissions))
}
