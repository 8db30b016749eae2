/*
 * Trims leading and trailing whitespace from the entered text, stores it in Core under the given
 * key, and redraws the activity.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

internal class NotifTextSetting(
    private val key: String,
    private val more: More,
) : (String) -> Unit {
    override fun invoke(v: String) {
        Core.set(key, v.trim())
        more.activity.show()
    }
}
