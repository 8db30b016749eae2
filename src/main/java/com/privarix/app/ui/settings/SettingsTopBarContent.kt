/*
 * Draws the settings top-bar navigation icon as a back-arrow button that runs the given onBack
 * callback when tapped.
 */
package com.privarix.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

class SettingsTopBarContent(
    private val onBack: () -> Unit,
) {
    @Composable
    fun Content() {
        IconButton(onClick = onBack) {
            // The localized "back" string is the icon's content description, so screen readers
            // announce the button.
            Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
        }
    }
}
