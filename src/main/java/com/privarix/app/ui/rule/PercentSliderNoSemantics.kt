package com.privarix.app.ui.rule

import kotlin.jvm.internal.Lambda
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Empty semantics block: leaves the slider with no semantics. */
internal object PercentSliderNoSemantics : Lambda<Unit>(1), Function1<SemanticsPropertyReceiver, Unit> {
        /**
         * Leaves the block empty, so the slider gets no extra semantics properties.
         */
        override fun invoke(it: SemanticsPropertyReceiver) {
        }
    }
