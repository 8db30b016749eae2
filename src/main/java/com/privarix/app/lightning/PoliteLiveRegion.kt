/*
 * Semantics lambda that marks a node as a polite live region, so accessibility services announce
 * changes to it without cutting off speech already in progress.
 */
package com.privarix.app.lightning

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode

/**
 * Sets semantics on the receiver only through liveRegion = LiveRegionMode.Polite; this class adds nothing of its own.
 */
internal class PoliteLiveRegion : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(p1: SemanticsPropertyReceiver) {
        p1.liveRegion = LiveRegionMode.Polite
    }
}
