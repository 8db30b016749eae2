/*
 * Builds a call-handling settings screen in code, with a master switch, the owner's name, three
 * feature switches, a form for an AI-placed outbound call, and a call log. Values are read from
 * and written to CallMgmt. Each view added to `opts` has its enabled state follow the master
 * switch, both when the screen is built and whenever the switch flips. onResume rebuilds the log
 * from CallMgmt.entries, and each entry is a button that starts CallPlayerActivity with that
 * entry's id. An outbound call is placed only after a chain of checks passes: both switches on,
 * both fields filled, the default-dialer role held, and the permissions granted.
 */
package com.privarix.app.roles.call

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.TelecomManager
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.bralavan.screenreader.service.SystemHelpers
import com.privarix.app.R
import com.privarix.app.util.SayOnce
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CallManageActivity : Activity() {

    /**
     * Outer vertical layout, later wrapped in a ScrollView; say() passes it to SayOnce, so say()
     * relies on onCreate having assigned it.
     */
    private lateinit var root: LinearLayout
    /**
     * Emptied and refilled by refresh() on every resume; only rows for log entries go here.
     */
    private lateinit var logBox: LinearLayout
    private lateinit var nameEt: EditText

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        setTitle(R.string.c1010_title)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 40)
        }
        // Neither the master switch nor the text labels is added to this list, so turning the
        // master switch off never disables the switch itself.
        val opts = mutableListOf<View>()

        root.addView(head(R.string.c1010_title))

        // Master switch enables or disables every control below.
        root.addView(sw(R.string.c1010_master, CallMgmt.on(this)) { v ->
            CallMgmt.setOn(this, v)
            // The lambda captures the list itself, so views added to opts further down in onCreate
            // are also toggled here.
            opts.forEach { it.isEnabled = v }
        })
        root.addView(line(R.string.c1010_need_dialer, 14f))

        // The owner's name.
        nameEt = EditText(this).apply {
            setText(CallMgmt.name(this@CallManageActivity))
            setHint(R.string.c1010_name_hint)
            contentDescription = getString(R.string.c1010_name_label)
            inputType = InputType.TYPE_CLASS_TEXT
        }
        root.addView(line(R.string.c1010_name_label)); root.addView(nameEt)
        opts.add(nameEt)
        // Persist the name whenever the field loses focus.
        nameEt.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) saveName()
        }

        // SMS sending; SEND_SMS is asked for only when turned on.
        sw(R.string.c1010_sms, CallMgmt.smsOn(this)) { v ->
            CallMgmt.setSms(this, v)
            if (v) askPerm(Manifest.permission.SEND_SMS)
        }.also { root.addView(it); opts.add(it) }

        // AI answering of incoming calls; needs RECORD_AUDIO.
        sw(R.string.c1010_ai_answer, CallMgmt.aiAnswerOn(this)) { v ->
            CallMgmt.setAiAnswer(this, v)
            if (v) askPerm(Manifest.permission.RECORD_AUDIO)
        }.also { root.addView(it); opts.add(it) }

        // AI-placed outgoing calls; needs RECORD_AUDIO.
        sw(R.string.c1010_ai_out, CallMgmt.aiOutOn(this)) { v ->
            CallMgmt.setAiOut(this, v)
            if (v) askPerm(Manifest.permission.RECORD_AUDIO)
        }.also { root.addView(it); opts.add(it) }
        root.addView(line(R.string.c1010_honest, 14f))

        root.addView(head(R.string.c1010_out_head))
        val numEt = EditText(this).apply {
            setHint(R.string.c1010_out_number)
            contentDescription = getString(R.string.c1010_out_number)
            inputType = InputType.TYPE_CLASS_PHONE
        }
        val goalEt = EditText(this).apply {
            setHint(R.string.c1010_out_goal)
            contentDescription = getString(R.string.c1010_out_goal_cd)
            minLines = 2
        }
        val out_call = Button(this).apply {
            setText(R.string.c1010_out_call)
            setOnClickListener { outbound(numEt.text.toString(), goalEt.text.toString()) }
        }
        listOf(numEt, goalEt, out_call).forEach { root.addView(it); opts.add(it) }

        // The call log; each entry opens its CallPlayerActivity.
        root.addView(head(R.string.c1010_log_head))
        logBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(logBox)

        // Sets the starting state; sw() assigns isChecked before attaching its listener, so
        // building the master switch never runs this toggle.
        opts.forEach { it.isEnabled = CallMgmt.on(this) }

        setContentView(ScrollView(this).apply { addView(root) })
    }

    /**
     * Each resume rebuilds the log, so entries added while the screen was hidden appear when the
     * user returns to it.
     */
    override fun onResume() { super.onResume(); refresh() }

    override fun onPause() {
        // Saves the name even when the field still has focus, in which case its focus listener
        // never fired.
        saveName()
        super.onPause()
    }

    private fun saveName() {
        if (::nameEt.isInitialized)
            CallMgmt.setName(this, nameEt.text.toString())
    }

    private fun say(res: Int) { SayOnce.say(root, getString(res)) }
    private fun askPerm(p: String) {
        // Asks only when the permission is not yet granted; the switch stays on whatever the user
        // answers.
        if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(p), 1010)
    }

    /** User asked the AI to place a call. Needs the default-dialer role
     *  plus CALL_PHONE and RECORD_AUDIO; records the pending call in
     *  CallMgmt before dialing. */
    private fun outbound(numberRaw: String, goalRaw: String) {
        val number = numberRaw.trim()
        val goal = goalRaw.trim()
        // Both the master switch and the AI-outbound switch must be on; either one off stops the
        // call here.
        if (!CallMgmt.on(this) || !CallMgmt.aiOutOn(this)) {
            say(R.string.c1010_out_turn_on); return
        }
        if (number.isEmpty() || goal.isEmpty()) {
            say(R.string.c1010_out_fill); return
        }
        val telecom = getSystemService(TelecomManager::class.java)
        // Any exception while reading the default dialer package is treated as not holding the
        // role.
        val dialer = try {
            telecom.defaultDialerPackage == packageName
        } catch (e: Exception) {
            false
        }
        if (!dialer) { say(R.string.c1010_out_need_dialer); return }
        // Keeps only the missing permissions, so if CALL_PHONE is already granted, only
        // RECORD_AUDIO is requested; the call is not placed now, and the user must tap again after
        // granting.
        val need = listOf(Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (need.isNotEmpty()) {
            requestPermissions(need.toTypedArray(), 1011)
            say(R.string.c1010_out_perms); return
        }
        // Stores number, goal and the time in milliseconds before dialing; the SecurityException
        // branch sets it back to null so no pending entry remains after a refused call.
        CallMgmt.pendingOut = Triple(number, goal, System.currentTimeMillis())
        try {
            val uri = Uri.fromParts("tel", number, null)
            telecom.placeCall(uri, Bundle().apply {
                putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true)
            })
            say(R.string.c1010_out_calling)
        } catch (e: SecurityException) {
            CallMgmt.pendingOut = null
            say(R.string.c1010_out_failed)
        }
    }

    private fun refresh() {
        if (!::logBox.isInitialized) return
        logBox.removeAllViews()
        val entries = CallMgmt.entries(this)
        if (entries.isEmpty()) {
            logBox.addView(TextView(this).apply {
                setText(R.string.c1010_log_empty)
                textSize = 16f
            }); return
        }
        // Produces text such as "3 Mar 14:05", with month names taken from the device's default
        // locale.
        val fmt: DateFormat = SimpleDateFormat("d MMM HH:mm", Locale.getDefault())
        entries.forEach { e ->
            val mode = getString(when (e.mode) {
                "reject" -> R.string.c1010_mode_reject
                "ai_out" -> R.string.c1010_mode_ai_out
                else -> R.string.c1010_mode_ai_in
            })
            logBox.addView(Button(this).apply {
                isAllCaps = false
                textSize = 15f
                // A blank name falls back to the raw number.
                val who = if (e.name.isBlank()) e.number else e.name
                // When an audio path exists, the play label is appended with no separator of its
                // own and the summary is not shown.
                val tail = if (e.audio.isNotBlank()) getString(R.string.c1010_log_play)
                    else " – " + e.summary
                // For example, a row could read "3 Mar 14:05 – 5550100 – <mode> – <why> –
                // <summary>", since the fields are joined with " – ".
                text = listOf(fmt.format(Date(e.at)),
                    who, mode, e.why).joinToString(" – ") +
                    tail
                setOnClickListener { startActivity(CallPlayerActivity.intent(this@CallManageActivity, e.id)) }
            })
        }
    }

    /**
     * The heading mark is applied only on API 28 and later; on older versions the text is just
     * larger.
     */
    private fun head(res: Int): TextView =
        line(res, 20f).apply { if (Build.VERSION.SDK_INT >= 28) SystemHelpers.markHeading(this) }
    private fun line(res: Int, size: Float = 16f): TextView =
        TextView(this).apply { setText(res); textSize = size; setPadding(0, 10, 0, 10) }
    /**
     * The listener is attached after the initial isChecked is set, so building the switch never
     * calls set.
     */
    private fun sw(res: Int, on: Boolean, set: (Boolean) -> Unit): Switch =
        Switch(this).apply {
            setText(res); isChecked = on; textSize = 17f; setPadding(0, 16, 0, 16)
            setOnCheckedChangeListener { _, v -> set(v) }
        }

    companion object {
        /**
         * Factory for the Intent that opens this screen.
         */
        fun intent(c: Context) = Intent(c, CallManageActivity::class.java)
    }
}
