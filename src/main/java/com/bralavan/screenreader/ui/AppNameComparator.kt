/*
 * Orders string pairs by their second element, ignoring case, by lowercasing both strings before
 * comparing them.
 */
package com.bralavan.screenreader.ui

class AppNameComparator : Comparator<Pair<String, String>> {

    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int {
        return compareValues(a.second.lowercase(), b.second.lowercase())
    }
}
