/*
 * Runs the boost on a new background thread and turns its result into dialog text, one "label:
 * reason" line per applied entry. An empty result gives the "nothing" string, and a failure gives
 * the exception text. It then posts a MainActionTask carrying that text and the code 1 to the UI
 * thread. showBoostResult shows text in an OK dialog only while the activity isn't finishing, and
 * it swallows any error from building the dialog.
 */
package com.bralavan.screenreader.ui

import android.app.AlertDialog
import com.bralavan.screenreader.R
import com.bralavan.screenreader.shizuku.Boost

internal class AdvancedBoostAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Thread { runBoost(activity) }.start()
    }

    companion object {
        fun runBoost(activity: MainActivity) {
            val text = try {
                val applied = Boost.run(activity)
                if (applied.isEmpty()) activity.formatString(R.string.sz_nothing)
                else applied.joinToString("\n") { (key, why) ->
                    activity.formatString(activity.boostLabel(key)) + ": " + why
                }
            } catch (t: Throwable) { t.toString() }
            activity.runOnUiThread(MainActionTask(activity, text, 1))
        }

        fun showBoostResult(activity: MainActivity, text: String) {
            try {
                if (!activity.isFinishing) {
                    AlertDialog.Builder(activity)
                        .setTitle(activity.formatString(R.string.sz_apply))
                        .setMessage(text)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            } catch (_: Throwable) {}
        }
    }
}
