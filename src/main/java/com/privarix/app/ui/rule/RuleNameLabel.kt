/*
 * Renders the localized rule name string as a Text; internal, so usable module-wide.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

@Composable
internal fun RuleNameLabel() {
    Text(stringResource(R.string.rule_name))
}
