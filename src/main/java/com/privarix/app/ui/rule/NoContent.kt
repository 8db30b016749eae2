/*
 * Its composable invoke body is empty, so using it as a slot adds no UI nodes.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.Composable

/**
 * Slot content that draws nothing, kept as one shared instance like the others.
 */
internal object NoContent : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
  }
}
