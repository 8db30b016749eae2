/*
 * Lets the user see, add and cancel scheduled tasks. Typed text goes through SchedTools the same
 * way a spoken request would, and the result is shown as a toast. The list is redrawn from
 * SchedStore whenever the screen resumes or changes. Cancelling one task or all of them goes
 * through Scheduler.cancel, and the exact-alarm button appears only while Scheduler.canExact
 * reports false.
 */
package com.privarix.app.sched

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.privarix.app.R

/** The scheduled tasks: the list (each with its cancel button), adding one in words, cancelling all. */
class ScheduledTasksActivity : Activity() {

    private lateinit var list: LinearLayout
    /**
     * Kept as a field so refresh can show or hide it.
     */
    private lateinit var exactBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.fmd_sched_title)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        box.addView(TextView(this).apply { text = getString(R.string.fmd_sched_title); textSize = 22f })
        val input = EditText(this).apply { hint = getString(R.string.fmd_sched_help); contentDescription = hint }
        box.addView(input)
        box.addView(Button(this).apply {
            text = getString(R.string.fmd_sched_add)
            // The input is cleared after every attempt, whether it was accepted or not.
            setOnClickListener { add(input.text.toString()); input.setText("") }
        })
        exactBtn = Button(this).apply {
            text = getString(R.string.fmd_sched_exact_btn)
            setOnClickListener(ScheduledTasksClickListener(this@ScheduledTasksActivity, 0))
        }
        box.addView(exactBtn)
        box.addView(Button(this).apply {
            text = getString(R.string.fmd_sched_cancel_all)
            setOnClickListener(ScheduledTasksClickListener(this@ScheduledTasksActivity, 1))
        })
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(list)
        setContentView(ScrollView(this).apply { addView(box) })
    }

    /**
     * Redrawing on resume also updates the exact-alarm button after returning from the settings
     * screen.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    /** Redraws the list from the store. */
    fun refresh() {
        exactBtn.visibility = if (Scheduler.canExact(this)) View.GONE else View.VISIBLE
        list.removeAllViews()
        // Resource formatter passed to SchedSay.describe.
        val r = { id: Int, a: Array<out Any> -> getString(id, *a) }
        val all = SchedStore.all(this)
        if (all.isEmpty()) {
            list.addView(TextView(this).apply { text = getString(R.string.fmd_sched_none) })
            return
        }
        // One timestamp shared by all rows, passed to describe.
        val now = System.currentTimeMillis()
        for (t in all) {
            val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            val desc = SchedSay.describe(t, r, now)
            row.addView(TextView(this).apply {
                text = desc
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(Button(this).apply {
                text = getString(R.string.fmd_sched_cancel_one)
                // The content description repeats the task text, so each cancel button says which
                // task it cancels.
                contentDescription = getString(R.string.fmd_sched_cancel_one) + " " + desc
                // The task is cancelled through Scheduler rather than only removed from the store,
                // then the list is redrawn.
                setOnClickListener { Scheduler.cancel(this@ScheduledTasksActivity, t); refresh() }
            })
            list.addView(row)
        }
    }

    /** Adds a task from the user's words, as the assistant's schedule tool would. */
    private fun add(text: String) {
        // Only a schedule call is accepted here; a list or cancel request, or text that parses to
        // nothing, gets the not-understood message with the text.
        val call = SchedTools.localCall(text)?.takeIf { it.name == SchedTools.SCHEDULE }
        val msg = if (call == null) getString(R.string.fmd_sched_bad, text)
        else SchedTools.exec(this, call).let { (it.get("result") ?: it.get("error"))?.asString.orEmpty() }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        refresh()
    }

    fun requestExactAlarmPermission() {
        // The exact-alarm settings screen exists only from API 31.
        if (Build.VERSION.SDK_INT < 31) return
        try {
            // The package URI opens this app's entry directly; if no activity handles it, nothing
            // happens.
            startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName")))
        } catch (e: Exception) {}
    }

    fun showCancelAllDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.fmd_sched_cancel_all_q)
            .setPositiveButton(R.string.fmd_sched_cancel_all) { _, _ ->
                SchedStore.all(this).forEach { Scheduler.cancel(this, it) }
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
