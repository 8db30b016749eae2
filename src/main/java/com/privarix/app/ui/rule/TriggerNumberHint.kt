/*
 * The number trigger's hint as an object typed @Composable () -> Unit, so it can be handed to any
 * slot parameter without wrapping it in a lambda.
 */
package com.privarix.app.ui.rule

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

internal object TriggerNumberHint : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // Drawn whenever the group is not skipped, including the first composition, when skipping is
    // never allowed.
    Text(stringResource(R.string.trig_number_hint))
  }
}
