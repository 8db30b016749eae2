/*
 * Unit checks for small parts of the reader, run under Robolectric: the earcon arbiter's drop,
 * keep and replace decisions, sharing the stall log through a chooser intent, the perf log's
 * failure path when no address is set, and how preview codes keep their kind. Each test stands
 * alone, and the log tests use the Robolectric application as their context.
 */
package com.bralavan.screenreader.service

import android.content.Intent
import android.os.Looper
import com.bralavan.screenreader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderPartsTest {
    /**
     * One second in nanoseconds; every time passed to decide is built from it, so now - sec / 10
     * is 0.1 s before now.
     */
    private val sec = 1_000_000_000L

    @Test
    fun earconArbiterDropsWhatWasHeardAndReplacesAWrongGuess() {
        val now = 10 * sec
        // The predicted earcon 21 was played 0.1 s ago: the engine's 21 is dropped, its 20 replaces it.
        assertEquals(1, EarconArbiter.decide(21, now, now - sec / 10, 21, 0L, 0L))
        assertEquals(2, EarconArbiter.decide(20, now, now - sec / 10, 21, 0L, 0L))
        // The double-tap click covers the engine's activate earcon only for a moment.
        assertEquals(1, EarconArbiter.decide(2, now, 0L, -1, now - sec / 10, 0L))
        // The same earcon two seconds after the click gets 0, not 1, so the click's cover lasts
        // less than two seconds.
        assertEquals(0, EarconArbiter.decide(2, now, 0L, -1, now - 2 * sec, 0L))
        // The app-switch earcon covers the window earcon.
        assertEquals(1, EarconArbiter.decide(8, now, 0L, -1, 0L, now - sec / 10))
        // With no prediction (-1) and no click or app switch recorded (zero times), earcon 0 gets
        // 0.
        assertEquals(0, EarconArbiter.decide(0, now, 0L, -1, 0L, 0L))
    }

    @Test
    fun stallLogSharesOnlyWhatWasNoted() {
        val c = RuntimeEnvironment.getApplication()
        StallLog.init(c)
        assertTrue(StallLog.share(c, StallLog.header(c)))
        // Robolectric records the activity the app started instead of opening it, so the chooser
        // can be read back here.
        val sent = shadowOf(c).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, and that inner intent's
        // EXTRA_TEXT holds the shared log text.
        val text = (sent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains("log start"))
    }

    @Test
    fun perfLogWithoutAddressReportsFailure() {
        val c = RuntimeEnvironment.getApplication()
        var said = ""
        // No perf_url setting: nothing is sent and the failure is announced.
        PerfLog.sendRemote(c, { said = it }, "log")
        // said is only set once the main looper runs its queued work, so the looper is drained
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(c.getString(R.string.perf_send_fail), said)
    }

    @Test
    fun previewCodesKeepTheirKind() {
        // A first argument of 5 gives a tone code that reads back as tone 5 only for some option
        // values; the NONE cases below show that 1, and 0 with the flag set, give no preview.
        val tone = PreviewCode.forOption(5, 2, 3, false)
        assertTrue(PreviewCode.isTone(tone))
        assertEquals(5, PreviewCode.toneOf(tone))
        assertEquals(PreviewCode.NONE, PreviewCode.forOption(5, 1, 3, false))
        assertEquals(PreviewCode.NONE, PreviewCode.forOption(5, 0, 3, true))
        assertFalse(PreviewCode.isCurrent(PreviewCode.TICK))
        // A negative pack index has no preview code.
        assertEquals(null, PreviewCode.pack(-1))
    }
}
