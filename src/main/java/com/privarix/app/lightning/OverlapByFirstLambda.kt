/*
 * Orders Long pairs by their first value alone, so pairs with equal first values tie.
 */
package com.privarix.app.lightning

class OverlapByFirstLambda : Comparator<Pair<Long, Long>> {
    override fun compare(p0: Pair<Long, Long>, p1: Pair<Long, Long>): Int =
        compareValues<Long>(p0.first, p1.first)
}
