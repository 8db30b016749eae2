package com.privarix.app.ui.rule

import androidx.compose.runtime.Composable
import com.privarix.app.AppResources
import K.Text
import m2.stringResource

internal object ComposableSingletonsEditors3Kt28 {
  @Composable
  fun content() {
    // Label comes from resources, so renaming the key breaks every translation together.
    Text(stringResource(AppResources.string.range_to))
  }
}
