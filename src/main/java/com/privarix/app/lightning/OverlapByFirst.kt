/*
 * Orders Long pairs by their first value alone, so pairs with equal first values tie.
 */
package com.privarix.app.lightning

class OverlapByFirst : Comparator<Pair<Long, Long>> {
    override fun compare(o1: Pair<Long, Long>, o2: Pair<Long, Long>): Int =
        compareValues<Long>(o1.first, o2.first)
}
