/*
 * Converts a regex match into an LtSfx token, or null when LtSfx.of returns null for group 1.
 */
package com.privarix.app.lightning

import kotlin.text.MatchResult

object SplitFxMapper : (MatchResult) -> String? {
    override fun invoke(m: MatchResult): String? {
        val fx = LtSfx.of(m.groupValues[1]) ?: return null
        // An empty or non-numeric group 2 counts as 0.
        return LtSfx.token(fx, m.groupValues[2].toIntOrNull() ?: 0)
    }
}
