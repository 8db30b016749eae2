/*
 * Returns the text after the first colon, or the whole string if there is no colon.
 */
package com.privarix.app.lightning

object ColonTail : (String) -> String {
    override fun invoke(l: String): String = l.substringAfter(':')
}
