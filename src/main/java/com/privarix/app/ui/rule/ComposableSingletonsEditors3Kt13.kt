package com.privarix.app.ui.rule

import androidx.compose.material.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import kotlin.jvm.internal.Lambda

internal object `ComposableSingletons$Editors3Kt$13` : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, `$changed`: Int) {
    if ((`$changed` and 0xb) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      // Drawn whenever the group is not skipped, including the first composition, when skipping is
      // never allowed.
      Text(stringResource(R.string.trig_number_hint))
    }
  }
}
