package com.privarix.app.ui.rule

import V0.c_2
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

/**
 * The icon carries a content description from the back_saves string so screen readers announce
 * what the back action does.
 */
@Composable
private fun BackSavesIcon() {
    Icon(c_2.z(), contentDescription = stringResource(R.string.back_saves))
}
