package com.privarix.app.ui.rule

import androidx.compose.runtime.Composable
import com.privarix.app.AppResources
import K.Text
import m2.stringResource
import y.RowScope

internal object ComposableSingletonsEditors3Kt26 {
  // Content of a TextButton
  @Composable
  fun RowScope.content() {
    Text(stringResource(AppResources.string.cancel))
  }
}
