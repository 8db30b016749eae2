package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import com.privarix.app.R
import kotlin.jvm.internal.Lambda

internal object `ComposableSingletons$Editors3Kt$1` : Lambda<Unit>(3), Function3<RowScope, Composer, Int, Unit> {
  override operator fun invoke(it: RowScope, composer: Composer, `$changed`: Int) {
    // 0x51 keeps bit 0 and bits 4 and 6. A result of 16 means only bit 4 is set, so no forced
    // redraw is pending.
    if ((`$changed` and 0x51) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      Text(stringResource(R.string.insert_value))
    }
  }
}
