/*
 * Draws the date trigger's hint as one Text; callers invoke content() from inside a composable,
 * where stringResource is allowed.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.Composable
import com.privarix.app.R
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource

internal object TriggerDateHint {
  @Composable
  fun content() {
    // Hint text is looked up at composition, so it follows the current locale.
    Text(stringResource(R.string.trig_date_hint))
  }
}
