package com.privarix.app.ui.rule

import androidx.compose.material.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import kotlin.jvm.internal.Lambda

internal object `ComposableSingletons$Editors3Kt$14` : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, `$changed`: Int) {
    // After skipToGroupEnd nothing is composed, so the text drawn earlier stays in place instead
    // of being cleared.
    if ((`$changed` and 0xb) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      Text(stringResource(R.string.trig_notif_text))
    }
  }
}
