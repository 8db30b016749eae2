package com.privarix.app.ui.rule

import androidx.compose.material.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import kotlin.jvm.internal.Lambda

internal object `ComposableSingletons$Editors3Kt$11` : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, `$changed`: Int) {
    // 0xb keeps bits 0, 1 and 3. A result of 2 means only bit 1 is set among them.
    if ((`$changed` and 0xb) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      Text(stringResource(R.string.trig_number))
    }
  }
}
