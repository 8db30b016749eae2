/*
 * Shared composable object that draws the insert_value string as a row's text; the RowScope
 * argument is not used.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

internal object InsertValueLabel : @Composable (RowScope) -> Unit {
  @Composable
  override operator fun invoke(it: RowScope) {
    Text(stringResource(R.string.insert_value))
  }
}
