/*
 * Sort key that ranks an indexed string by LtSfx.preloadOrderRank of its value.
 */
package com.privarix.app.lightning

object PreloadRankKey : (IndexedValue<String>) -> Comparable<*> {
    override fun invoke(it: IndexedValue<String>): Comparable<*> = LtSfx.preloadOrderRank(it.value)
}
