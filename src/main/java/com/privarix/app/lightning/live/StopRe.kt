/*
 * Compiles the localized live_stop_re pattern into a new Regex on every call.
 */
package com.privarix.app.lightning.live

import com.privarix.app.lightning.localize

private data object StopRe : Function0<Regex> {
    override fun invoke(): Regex {
        return Regex(localize("live_stop_re"))
    }
}
