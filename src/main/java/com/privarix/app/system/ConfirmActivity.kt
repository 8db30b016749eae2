/*
 * Shows one yes/no dialog for a question that Confirm is still waiting on, and reports the choice
 * back through Confirm.answer. The static current pair lets close(id) reach the live instance.
 * answer and onDestroy share the answered flag, so each id is resolved at most once, and the
 * activity then finishes.
 */
package com.privarix.app.system

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import com.privarix.app.util.L10n
import java.lang.ref.WeakReference

/**
 * Dialog host for [Confirm] — live only while a question is open.
 */
class ConfirmActivity : Activity() {

    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_OK = "ok"
        const val EXTRA_CANCEL = "cancel"

        /**
         * Holds the activity now showing a dialog, with its id. The weak reference stops this
         * static field from keeping a destroyed activity in memory.
         */
        @Volatile internal var current: Pair<WeakReference<ConfirmActivity>, Int>? = null

        internal fun close(id: Int) {
            // Does nothing when current now belongs to another id, so closing an old question
            // cannot dismiss a newer dialog.
            val live = current?.takeIf { it.second == id } ?: return
            val activity = live.first.get() ?: return
            activity.runOnUiThread { activity.answer(confirmed = false) }
        }
    }

    private var id = 0
    private var answered = false
    private var dialog: AlertDialog? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(L10n.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id = intent.getIntExtra(EXTRA_ID, 0)
        // 0 is the getIntExtra default, meaning no id was passed, since Confirm hands out ids
        // starting at 1.
        if (id == 0 || !Confirm.isPending(id)) {
            // Nobody is waiting for an answer any more — do not show a dialog.
            finish()
            return
        }
        current = Pair(WeakReference(this), id)
        dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(intent.getStringExtra(EXTRA_TITLE).orEmpty())
            .setPositiveButton(intent.getStringExtra(EXTRA_OK).orEmpty()) { _, _ -> answer(true) }
            .setNegativeButton(intent.getStringExtra(EXTRA_CANCEL).orEmpty()) { _, _ -> answer(false) }
            // Dismissed without answering reads as cancelled.
            .setOnCancelListener { answer(false) }
            .apply {
                // A missing or blank message leaves the dialog with only a title and buttons.
                intent.getStringExtra(EXTRA_MESSAGE)?.takeIf { it.isNotBlank() }?.let { setMessage(it) }
            }
            .create()
            .also { created ->
                created.setCanceledOnTouchOutside(false)
                created.show()
            }
    }

    override fun onDestroy() {
        // Resolve a still-unanswered confirmation however this Activity goes
        // away, not only through answer().
        if (!answered) {
            answered = true
            Confirm.answer(id, false)
        }
        dialog?.dismiss()
        // Clears current only if it still points at this id, because a newer activity may already
        // have replaced it.
        current.takeIf { it?.second == id }?.let { current = null }
        super.onDestroy()
    }

    private fun answer(confirmed: Boolean) {
        // Ignores a later call, such as close() arriving after a button press has already
        // answered.
        if (answered) return
        answered = true
        Confirm.answer(id, confirmed)
        dialog?.dismiss()
        finish()
    }
}
