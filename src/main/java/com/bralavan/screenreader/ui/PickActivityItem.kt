/*
 * Callback for choosing an activity from a package's list. It combines the package with the chosen
 * item's class through ActivityList.param and passes the resulting string to done.
 */
package com.bralavan.screenreader.ui

class PickActivityItem(
    private val done: (String) -> Unit,
    private val pkg: String,
    private val items: List<ActivityList.Item>,
) : (Int) -> Unit {

    override fun invoke(i: Int) {
        done(
            ActivityList.param(
                pkg,
                items[i].cls,
            )
        )
    }
}
