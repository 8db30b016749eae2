/*
 * Object whose RowScope extension draws the same save string as the other save labels; its
 * receiver goes unused.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.Composable
import com.privarix.app.R
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.RowScope

internal object RangeDialogSaveLabel {
  // Content of a TextButton
  @Composable
  fun RowScope.content() {
    Text(stringResource(R.string.save))
  }
}
