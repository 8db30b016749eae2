/*
 * Saves the chosen timeout option to practice_timeout_min as a decimal string, then redraws the
 * page.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

class PracticeTimeoutSet(
    private val opts: List<Int>,
    private val activity: MainActivity,
) : (Int) -> Unit {

    override fun invoke(which: Int) {
        // For example, with opts [5, 10] and which 1, the string "10" is stored.
        Core.set("practice_timeout_min", opts[which].toString())
        activity.show()
    }
}
