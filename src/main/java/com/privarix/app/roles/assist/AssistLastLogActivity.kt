/*
 * Shows the stored assist log in a scrollable text view, or an empty-log string when the loaded
 * text is blank. The text doubles as the content description, and the scroll view is focusable and
 * marked important for accessibility, so the whole log is reachable and read as one item.
 */
package com.privarix.app.roles.assist

import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.privarix.app.R
import androidx.appcompat.app.AppCompatActivity

/**
 * Browsable view of the last assist entry's timeline ([AssistLog]). Shows
 * which phase of an assist invocation is the bottleneck when it feels slow.
 */
class AssistLastLogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.fmd_assist_last_log)
        val tv = TextView(this).apply {
            text = AssistLog.load(this@AssistLastLogActivity).ifBlank {
                getString(R.string.fmd_assist_last_log_empty)
            }
            textSize = 16f
            setPadding(48, 48, 48, 48)
            contentDescription = text
        }
        val scroll = ScrollView(this).apply {
            addView(tv)
            isFocusable = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        setContentView(scroll)
    }
}
