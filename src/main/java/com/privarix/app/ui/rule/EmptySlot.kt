package com.privarix.app.ui.rule

import androidx.compose.runtime.Composable

// Empty slot content.
internal val EmptySlot: @Composable () -> Unit = {}
