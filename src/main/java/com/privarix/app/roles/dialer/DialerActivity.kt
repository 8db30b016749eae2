package com.privarix.app.roles.dialer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.telecom.TelecomManager
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.privarix.app.R
import com.privarix.app.util.SayOnce

/**
 * The dialer (dialer role): a number field, a dialpad, the call button, which places the call
 * through the telecom service, and the recent calls from the call log.
 */
class DialerActivity : AppCompatActivity() {
    private lateinit var number: EditText
    private lateinit var log: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.fmd_dialer_title)
        setContentView(ScrollView(this).apply { addView(buildLayout()) })
        // tel:123 from a DIAL or VIEW intent fills the field; nothing is called until the button.
        intent?.data?.takeIf { it.scheme == "tel" }?.schemeSpecificPart?.let { number.setText(it) }
    }

    private fun buildLayout(): LinearLayout {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 48)
        }
        number = EditText(this).apply {
            setHint(R.string.fmd_dialer_hint)
            contentDescription = getString(R.string.fmd_dialer_hint)
            inputType = InputType.TYPE_CLASS_PHONE
            textSize = 28f
        }
        root.addView(number)
        for (row in listOf("123", "456", "789", "*0#")) {
            val line = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            row.forEach { addDialpadKey(line, it.toString()) }
            root.addView(line)
        }
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(Button(this).apply {
            setText(R.string.fmd_dialer_backspace)
            contentDescription = getString(R.string.fmd_dialer_backspace_cd)
            setOnClickListener(DialerViewClickListener(0, this@DialerActivity))
        })
        actions.addView(Button(this).apply {
            setText(R.string.fmd_dialer_call)
            contentDescription = getString(R.string.fmd_dialer_call_cd)
            setOnClickListener(DialerViewClickListener(1, this@DialerActivity))
        })
        root.addView(actions)
        root.addView(TextView(this).apply { setText(R.string.fmd_dialer_log); textSize = 20f; setPadding(0, 24, 0, 8) })
        log = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(log)
        return root
    }

    private fun addDialpadKey(line: LinearLayout, digit: String) {
        line.addView(Button(this).apply {
            text = digit
            textSize = 24f
            contentDescription = getString(R.string.fmd_dialer_digit_cd) + " " + digit
            setOnClickListener(DialerClickListener(this@DialerActivity, digit, 0))
            // "0" held gives "+", as on a phone's keypad.
            if (digit == "0") setOnLongClickListener { v -> DialerClickListener(this@DialerActivity, "+", 1).onClick(v); true }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    override fun onResume() {
        super.onResume()
        loadLog()
    }

    /** A key: its digit goes into the field. */
    fun pressKey(digit: String) {
        number.append(digit)
    }

    /** A held key: its character ("+" for "0") is added, with no tone. */
    fun pressHeldKey(ch: String) {
        number.append(ch)
    }

    fun backspace() {
        val t = number.text
        if (t.isNotEmpty()) t.delete(t.length - 1, t.length)
    }

    /** Places the call through the telecom service; CALL_PHONE is asked for when missing. */
    fun call() {
        val n = number.text.toString().trim()
        if (n.isEmpty()) return
        if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 1013)
            return
        }
        try {
            getSystemService(TelecomManager::class.java).placeCall(Uri.fromParts("tel", n, null), Bundle())
            SayOnce.say(number, getString(R.string.fmd_dialer_calling) + " " + n)
        } catch (_: SecurityException) {
            startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", n, null)))
        }
    }

    /** The last calls from the call log; each one fills the field. */
    private fun loadLog() {
        log.removeAllViews()
        if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            log.addView(TextView(this).apply { setText(R.string.fmd_dialer_log_perm) }); return
        }
        try {
            contentResolver.query(CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE),
                null, null, CallLog.Calls.DATE + " DESC")?.use { c ->
                var n = 0
                while (c.moveToNext() && n++ < 30) {
                    val num = c.getString(0) ?: continue
                    val name = c.getString(1)
                    log.addView(Button(this).apply {
                        isAllCaps = false
                        text = if (name.isNullOrBlank()) num else "$name — $num"
                        contentDescription = getString(R.string.fmd_dialer_log_item_cd) + ": " + text
                        setOnClickListener { number.setText(num) }
                    })
                }
            }
        } catch (_: Exception) {}
    }
}
