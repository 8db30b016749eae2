/*
 * Formats a key as "key = entry", with the entry read from LtSfx.USES.
 */
package com.privarix.app.lightning

object UsageLabel : (String) -> CharSequence {
    override fun invoke(k: String): CharSequence = "$k = ${LtSfx.USES[k]}"
}
