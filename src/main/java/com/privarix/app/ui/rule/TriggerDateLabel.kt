/*
 * Composable slot object for the date trigger's label; being a @Composable () -> Unit, it can be
 * passed straight into label parameters.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

internal object TriggerDateLabel : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    Text(stringResource(R.string.trig_date))
  }
}
