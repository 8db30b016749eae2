/*
 * Sort key that selects the first Long of a pair.
 */
package com.privarix.app.lightning

object PtsFirstKey : (Pair<Long, Long>) -> Comparable<*> {
    override fun invoke(it: Pair<Long, Long>): Comparable<*> = it.first
}
