package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import kotlin.jvm.internal.Lambda

internal object `ComposableSingletons$Editors3Kt$10` : Lambda<Unit>(3), Function3<RowScope, Composer, Int, Unit> {
  override operator fun invoke(it: RowScope, composer: Composer, `$changed`: Int) {
    if ((`$changed` and 0x51) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      // The label is read again whenever this branch runs, so it follows the current locale and
      // configuration.
      Text(stringResource(R.string.trig_ssid_current))
    }
  }
}
