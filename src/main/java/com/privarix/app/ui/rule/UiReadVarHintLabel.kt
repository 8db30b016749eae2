/*
 * Shows the localized ui_read_var_hint string as a receiver-less composable, so it fits any plain
 * slot.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

internal val UiReadVarHintLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.ui_read_var_hint))
}
