/*
 * Saves nk[i] as the "numbers" setting and redraws the activity. The index i must lie within nk.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal class NumbersChoice(
    private val nk: Array<String>,
    private val more: More,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        Core.set("numbers", nk[i])
        more.activity.show()
    }
}
