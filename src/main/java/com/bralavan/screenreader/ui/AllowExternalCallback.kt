/*
 * Stateless singleton listener: each toggled value goes straight to Core, with no confirmation
 * shown.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

/** Persists the allow-external switch. */
internal object AllowExternalCallback : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        Core.setFlag("allow_external", value)
    }
}
