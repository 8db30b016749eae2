/*
 * Service-list callback that passes the first string of the chosen pair to done.
 */
package com.bralavan.screenreader.ui

class PickServiceItem(
    private val done: (String) -> Unit,
    private val list: List<Pair<String, String>>,
) : (Int) -> Unit {

    override fun invoke(i: Int) {
        done(
            list[i].first,
        )
    }
}
