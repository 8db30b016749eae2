/*
 * Runs RestoreGuard.protectMe on a new thread so the UI thread stays free, then hands the
 * resulting steps to ResultTask on the UI thread. showProtectSummary speaks the steps, shows a
 * dialog with one line per step, and refreshes the activity.
 */
package com.bralavan.screenreader.ui

import android.app.AlertDialog
import com.bralavan.screenreader.R
import com.bralavan.screenreader.service.RestoreGuard

internal class MagicOsAction(
    private val more: More,
) : () -> Unit {
    override fun invoke() {
        Thread { protectInBackground(more) }.start()
    }

    companion object {
        fun showProtectSummary(more: More, steps: List<RestoreGuard.ProtectStep>) {
            RestoreGuard.speakSummary(more.activity, steps)
            // A step with ok set reads "label: ok text". A failed step adds the fail text and its
            // detail.
            val report = steps.joinToString("\n") { step ->
                "${step.label}: ${if (step.ok) more.s(R.string.pf_ok) else "${more.s(R.string.pf_fail)}: ${step.detail}"}"
            }
            AlertDialog.Builder(more.activity)
                .setTitle(more.s(R.string.c23_protect))
                .setMessage(report)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            // AlertDialog.show does not block, so the activity refreshes while the dialog is still
            // open.
            more.activity.show()
        }

        fun protectInBackground(more: More) {
            val steps = RestoreGuard.protectMe(more.activity)
            more.activity.runOnUiThread(ResultTask(more, 1, steps))
        }
    }
}
