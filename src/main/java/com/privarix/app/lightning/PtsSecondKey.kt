/*
 * Sort key that selects the second Long of a pair.
 */
package com.privarix.app.lightning

object PtsSecondKey : (Pair<Long, Long>) -> Comparable<*> {
    override fun invoke(it: Pair<Long, Long>): Comparable<*> = it.second
}
