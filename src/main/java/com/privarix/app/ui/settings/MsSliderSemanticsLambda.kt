/*
 * A semantics block that adds no properties, for use with the millisecond sliders.
 */
package com.privarix.app.ui.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

object MsSliderSemanticsLambda : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // no-op
    }
}
