/*
 * Sends code 6 with pkg and a newline but no body. ProfileOpen sends this same call with "{}"
 * after the newline. It then toasts the pf_deleted text and steps back.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core

internal class ProfileDeleteAction(
    private val pkg: String,
    private val more: More,
) : () -> Unit {
    override fun invoke() {
        Core.call(6, data = pkg + "\n")
        more.activity.toast(more.s(R.string.pf_deleted))
        more.activity.onBackPressed()
    }
}
