/*
 * A toggle callback that stores the given boolean in Core under the boost item's key.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.shizuku.Boost

internal class AdvancedBoostFlag(private val item: Boost.Item) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        Core.setFlag(item.key, v)
    }
}
