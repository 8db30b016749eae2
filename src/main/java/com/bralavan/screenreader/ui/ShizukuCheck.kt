/*
 * Asks the Shizuku Shell for access. When request returns false, it shows a toast with the problem
 * reported for the activity, or with the ready message if no problem is reported. MainPageTask
 * action 3 is posted 1500 ms later either way.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import com.bralavan.screenreader.shizuku.Shell

class ShizukuCheck(
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        if (!Shell.request()) activity.toast(
            activity.formatString(
                Shell.problem(activity) ?: R.string.shz_ready
            )
        )
        activity.main.postDelayed(MainPageTask(activity, 3), 1500L)
    }

    companion object {
        fun showLater(it: MainActivity) {
            it.show()
        }
    }
}
