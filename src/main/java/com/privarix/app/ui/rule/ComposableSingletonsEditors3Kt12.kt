package com.privarix.app.ui.rule

import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda

/**
 * Slot content that draws nothing, kept as one shared instance like the others.
 */
internal object `ComposableSingletons$Editors3Kt$12` : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, `$changed`: Int) {
    // Empty content: only skips the group when nothing changed.
    if ((`$changed` and 0xb) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    }
  }
}
