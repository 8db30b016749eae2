package com.privarix.app.roles.sms

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.privarix.app.R

/**
 * SMS role: writes a text (SENDTO / SEND with an sms: or smsto: address, or the defaults screen's
 * "Open"). The recipient comes from the address, the body from the text extra or "sms_body";
 * Send hands both to SmsComposer.
 */
class SmsComposeActivity : AppCompatActivity() {
    private lateinit var to: EditText
    private lateinit var body: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.fmd_sms_compose)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 48)
        }
        to = EditText(this).apply {
            setHint(R.string.fmd_sms_to_hint)
            contentDescription = getString(R.string.fmd_sms_to_hint)
            inputType = InputType.TYPE_CLASS_PHONE
        }
        body = EditText(this).apply {
            setHint(R.string.fmd_sms_body_hint)
            contentDescription = getString(R.string.fmd_sms_body_hint)
            minLines = 3
        }
        root.addView(to)
        root.addView(body)
        root.addView(Button(this).apply {
            setText(R.string.fmd_sms_send)
            contentDescription = getString(R.string.fmd_sms_send_cd)
            setOnClickListener { send() }
        })
        setContentView(ScrollView(this).apply { addView(root) })
        // "smsto:5551234" gives "5551234"; several recipients stay as they are written.
        intent?.data?.schemeSpecificPart?.let { to.setText(it) }
        (intent?.getStringExtra(Intent.EXTRA_TEXT) ?: intent?.getStringExtra("sms_body"))?.let { body.setText(it) }
    }

    private fun send() {
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.SEND_SMS), 604)
            return
        }
        val ok = SmsComposer.send(this, to.text.toString().trim(), body.text.toString())
        Toast.makeText(this, if (ok) R.string.fmd_sms_sent else R.string.fmd_sms_send_fail, Toast.LENGTH_SHORT).show()
        if (ok) finish()
    }
}
