package com.privarix.app.edition

import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Semantics block applied to the usage log section. */
internal val UsageLogSemanticsInvisible: (SemanticsPropertyReceiver) -> Unit = { s -> s.liveRegion = LiveRegionMode.Polite }
