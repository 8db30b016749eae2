/*
 * Delegates each string to ThirdReader.label as a (String) -> CharSequence function.
 */
package com.privarix.app.lightning.live

private data object ThirdStartLabel : (String) -> CharSequence {
    override fun invoke(it: String) = ThirdReader.label(it)
}
