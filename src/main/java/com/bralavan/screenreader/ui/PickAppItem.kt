/*
 * App-list callback that passes the first string of the chosen pair to done.
 */
package com.bralavan.screenreader.ui

class PickAppItem(
    private val done: (String) -> Unit,
    private val apps: List<Pair<String, String>>,
) : (Int) -> Unit {

    override fun invoke(i: Int) {
        done(
            apps[i].first,
        )
    }
}
