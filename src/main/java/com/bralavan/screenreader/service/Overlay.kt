/*
 * Builds black, padded windows from plain views and adds them straight to a WindowManager. Two
 * slots are kept: popup for the list or input window, and practice for the banner. Each slot also
 * holds the WindowManager that added its view, so the view can be removed later. show and
 * practiceShow first remove whatever fills their slot, so at most one of each is on screen, and a
 * slot is filled only after addView succeeds. The slots are plain unsynchronised vars, which is
 * why callers must stay on the main thread.
 */
package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * Windows the reader shows over other apps: a list to pick from, a text input and the practice
 * banner. From the reader service they are accessibility overlays; from another context they
 * need the draw-over-apps permission. Call on the main thread.
 */
object Overlay {
    private val main = Handler(Looper.getMainLooper())
    private var popup: View? = null
    private var popupWm: WindowManager? = null
    private var practice: View? = null
    private var practiceText: TextView? = null
    private var practiceWm: WindowManager? = null

    /**
     * The accessibility overlay type is chosen only when c itself is the AccessibilityService; any
     * other context gets the application overlay type.
     */
    private fun type(c: Context): Int =
        if (c is AccessibilityService) WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
        else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

    /**
     * Width is always full. Full windows also take full height and are centred, while others wrap
     * their content at the top. Only focusable windows drop FLAG_NOT_FOCUSABLE, so only they can
     * receive key input and the soft keyboard.
     */
    private fun params(c: Context, focusable: Boolean, full: Boolean): WindowManager.LayoutParams {
        val size = if (full) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT
        val flags = if (focusable) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        return WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, size, type(c), flags,
            PixelFormat.TRANSLUCENT).apply { gravity = if (full) Gravity.CENTER else Gravity.TOP }
    }

    /**
     * Padding is 16 dp converted to pixels. The title TextView is always child 0, which
     * practiceShow relies on.
     */
    private fun box(c: Context, title: String): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.BLACK)
        val pad = (16 * c.resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(TextView(c).apply {
            text = title
            setTextColor(Color.WHITE)
            textSize = 20f
            isFocusable = true
        })
    }

    private fun show(c: Context, v: View, focusable: Boolean) {
        dismiss()
        val wm = c.getSystemService(WindowManager::class.java) ?: return
        // If the window cannot be added, the slot stays empty, so dismiss has nothing to remove.
        try { wm.addView(v, params(c, focusable, true)) } catch (_: Throwable) { return }
        popup = v
        popupWm = wm
    }

    /** Closes the open list or input window, if any. */
    fun dismiss() {
        val v = popup ?: return
        // The slot is cleared before removal, so a repeated dismiss returns at once even when
        // removeView throws.
        popup = null
        try { popupWm?.removeView(v) } catch (_: Throwable) {}
    }

    private fun closeButton(c: Context): Button = Button(c).apply {
        text = c.getString(android.R.string.cancel)
        setOnClickListener { dismiss() }
    }

    /** A list titled [title]; picking row i closes it and calls [onPick] with i. */
    fun list(c: Context, title: String, items: List<String>, onPick: (Int) -> Unit) {
        val root = box(c, title)
        // A height of 0 with weight 1 lets the list take the space left above the cancel button.
        root.addView(ListView(c).apply {
            adapter = ArrayAdapter(c, android.R.layout.simple_list_item_1, items)
            setOnItemClickListener { _, _, pos, _ ->
                dismiss()
                onPick(pos)
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(closeButton(c))
        show(c, root, false)
    }

    /** A text field titled [title] holding [initial]; OK closes it and calls [onDone] with the text. */
    fun input(c: Context, title: String, initial: String, onDone: (String) -> Unit) {
        val root = box(c, title)
        val field = EditText(c).apply {
            setText(initial)
            setTextColor(Color.WHITE)
            setSingleLine(true)
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        // The text is read before dismiss removes the window, and the callback runs after the
        // window is gone.
        val ok = {
            val s = field.text.toString()
            dismiss()
            onDone(s)
        }
        // Any editor action, not only DONE, commits the text.
        field.setOnEditorActionListener { _, _, _ -> ok(); true }
        root.addView(field)
        root.addView(Button(c).apply {
            text = c.getString(android.R.string.ok)
            setOnClickListener { ok() }
        })
        root.addView(closeButton(c))
        show(c, root, true)
        field.requestFocus()
    }

    /** Shows the practice banner with [text] and an exit button that calls [onExit]. */
    fun practiceShow(c: Context, text: String, exitLabel: String, onExit: () -> Unit) {
        practiceHide()
        val wm = c.getSystemService(WindowManager::class.java) ?: return
        val root = box(c, "")
        // The empty title row is reused as the banner's text.
        val label = root.getChildAt(0) as TextView
        label.text = text
        root.addView(Button(c).apply {
            this.text = exitLabel
            setOnClickListener { onExit() }
        })
        try { wm.addView(root, params(c, false, false)) } catch (_: Throwable) { return }
        practice = root
        practiceText = label
        practiceWm = wm
    }

    fun practiceUpdate(text: String) {
        val t = practiceText ?: return
        // The change is posted to the main looper, so the view is only touched on the main thread.
        main.post { t.text = text }
    }

    fun practiceVisible(): Boolean = practice != null

    fun practiceHide() {
        val v = practice ?: return
        practice = null
        practiceText = null
        try { practiceWm?.removeView(v) } catch (_: Throwable) {}
    }
}
