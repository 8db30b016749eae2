/*
 * Saves pk[i] as the "punctuation" setting and redraws the activity. The index i must lie within
 * pk.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal class PunctuationChoice(
    private val pk: Array<String>,
    private val more: More,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        Core.set("punctuation", pk[i])
        more.activity.show()
    }
}
