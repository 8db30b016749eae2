/*
 * Brings up ReaderService as the system would and lets tests touch items, wait on the reader and
 * read what it spoke. connect turns MixMode on, creates the service, calls the protected
 * onServiceConnected by reflection, then completes the TextToSpeech init so speech is ready. stop
 * belongs in a finally block. spoken reads the last TextToSpeech instance, so it follows the most
 * recently connected service.
 */
package com.bralavan.screenreader.ui

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.bralavan.screenreader.service.MixMode
import com.bralavan.screenreader.service.ReaderService
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The reader's service connected as the system does, with the reader on and its speech engine ready. */
internal object Reader {
    fun connect(): ReaderService {
        MixMode.set(RuntimeEnvironment.getApplication(), true)
        val s = Robolectric.setupService(ReaderService::class.java)
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(s)
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // Robolectric's TextToSpeech does not finish init by itself; reporting SUCCESS to the
        // service's listener lets it mark speech ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitFor { s.speech.ready }
        return s
    }

    fun stop(s: ReaderService) { s.readerStop(); s.onDestroy() }

    /** The main looper runs while the reader's own threads work, up to the OCR pass's own 20 s. */
    fun waitFor(what: () -> Boolean) {
        // A 20 000 ms deadline. Each pass idles the main looper, checks the condition and sleeps
        // 10 ms, so other threads can post results between passes.
        val until = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(10)
        }
        // runCatching yields null when no speech instance exists yet, so the timeout message still
        // forms.
        fail("timed out; spoken: " + runCatching { spoken() }.getOrNull())
    }

    fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /** A finger enters an item showing text (with the view id id). */
    fun touch(s: ReaderService, text: String, id: String? = null) {
        // Builds a visible, enabled node with fixed bounds on screen, then a hover-enter event
        // with that node as its source, as a finger entering an item produces.
        val node = AccessibilityNodeInfo.obtain(TextView(s).apply { this.text = text }).apply {
            setText(text); isVisibleToUser = true; isEnabled = true; setBoundsInScreen(Rect(0, 100, 400, 180))
            viewIdResourceName = id
        }
        val e = AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
        e.className = node.className
        e.text.add(text)
        shadowOf(e).setSourceNode(node)
        s.onAccessibilityEvent(e)
    }
}
