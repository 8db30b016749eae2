/*
 * Draws the arrow-back icon for a back action that saves; its spoken label is looked up on each
 * composition, so it follows the current locale.
 */
package com.privarix.app.ui.rule

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

/**
 * The icon carries a content description from the back_saves string so screen readers announce
 * what the back action does.
 */
@Composable
internal fun BackSavesIcon() {
    Icon(Icons.Filled.ArrowBack, contentDescription = stringResource(R.string.back_saves))
}
