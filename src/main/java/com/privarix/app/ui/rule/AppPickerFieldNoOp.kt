/*
 * Provides one shared string callback whose invocation has no effect.
 */
package com.privarix.app.ui.rule

import kotlin.jvm.internal.Lambda

/** Ignores the given text. */
internal object AppPickerFieldNoOp : Lambda<Unit>(1), Function1<String, Unit> {
        /**
         * Returns Unit without reading the argument.
         */
        override fun invoke(ignored: String) {
        }
    }
