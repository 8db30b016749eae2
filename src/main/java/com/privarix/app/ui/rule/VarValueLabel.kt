/*
 * Draws the variable-value field label; content() must run inside composition because
 * stringResource reads the current configuration.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.Composable
import com.privarix.app.R
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource

internal object VarValueLabel {
  @Composable
  fun content() {
    // Label comes from resources, so renaming the key breaks every translation together.
    Text(stringResource(R.string.var_value))
  }
}
