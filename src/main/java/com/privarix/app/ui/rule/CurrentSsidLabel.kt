/*
 * Button content that draws the trig_ssid_current string; as an object implementing the RowScope
 * composable function type, it can be stored directly where a button's content slot is expected.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

internal object CurrentSsidLabel : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(it: RowScope) {
    // The label is read again whenever this branch runs, so it follows the current locale and
    // configuration.
    Text(stringResource(R.string.trig_ssid_current))
  }
}
