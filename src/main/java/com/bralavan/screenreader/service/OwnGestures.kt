package com.bralavan.screenreader.service

import android.accessibilityservice.TouchInteractionController
import android.annotation.TargetApi
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.MotionEvent
import com.bralavan.screenreader.core.Core
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executor

/**
 * The app's own gesture engine on top of a [TouchInteractionController] (API 34+).
 *
 * Each raw motion event is packed into a shared 140-byte buffer and handed to [Core.touch], which
 * returns one packed long: the low byte is the action tag and the upper 32 bits carry the delay in
 * ms until the next state tick (for an explore action they carry the x/y coordinates instead).
 * Recognized gestures go to [ReaderService.ownGesture]; clicks and long presses go to
 * [ReaderService.ownActivate] first and fall back to the controller.
 *
 * Controller callbacks run on a dedicated handler thread. The [Runnable] tick is held in a field and
 * rescheduled by reference: each dispatch removes the previous one from the queue before scheduling
 * the next.
 */
@TargetApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class OwnGestures(private val svc: ReaderService) : TouchInteractionController.Callback {
    companion object {
        const val TAG = "FSR-TIC"
        // Diagnostics readable from the rest of the app.
        @Volatile var events = 0L
        @Volatile var gestures = 0L
        @Volatile var lastState = 0
        @Volatile var lastError = ""
        @Volatile var downX = -1
        @Volatile var downY = -1
        private const val MAX_P = 10
    }
    private var tic: TouchInteractionController? = null
    // Time of the last ACTION_UP, used as the navigation start when a gesture follows right after it.
    private var upNs = 0L
    // Shared 140B packing buffer for ACTION_* events. All callbacks arrive on the single handler
    // thread and the work below is synchronous, so this is never used concurrently.
    private val buf = ByteBuffer.allocateDirect(140).order(ByteOrder.nativeOrder())
    // Dedicated handler thread for controller callbacks and the tick pump. Each dispatch first
    // removes the previous tick from the queue, then schedules the next if the state machine
    // returned a positive delay, so at most one delayed tick is ever queued.
    private val handlerThread = HandlerThread("fsr-touch", -8)
        .apply { start() }
    private val threadHandler = Handler(handlerThread.looper)
    private val tick = Runnable { handle(Core.touchTick(SystemClock.uptimeMillis()), SystemClock.uptimeMillis()) }
    val stroke = ArrayList<MotionEvent>()  // current stroke (down..up)

    /** True once start() registered the controller (drives the engine indicator). */
    val active get() = tic != null

    /**
     * Tags carry no delay in bits 8 to 31; tag 6 uses bits 8 to 15 for the gesture direction code,
     * and tag 5 keeps x in bits 32 to 47 and y in bits 48 to 63.
     */
    private fun handle(packed: Long, now: Long) {
        val tag = (packed and 0xff).toInt()
        // Runs before the null check so a stale tick never outlives an unregistered controller.
        threadHandler.removeCallbacks(tick)
        val t = tic ?: return
        try {
            when (tag) {
                1 -> t.requestTouchExploration()
                2 -> if (!svc.ownActivate(false)) t.performClick()
                3 -> if (!svc.ownActivate(true)) t.performLongClickAndStartDrag()
                4 -> t.requestDelegating()
                5 -> {
                    // Returns early because the upper 32 bits hold coordinates here, not a delay,
                    // and must not be scheduled as a tick.
                    svc.exploreAt(((packed ushr 32) and 0xFFFF).toInt(), ((packed ushr 48) and 0xFFFF).toInt())
                    return
                }
                6 -> {
                    val d = ((packed ushr 8) and 0xFF).toInt()
                    PerfLog.gesture(d); svc.ownGesture(d)
                    // A gesture recognized within 50 ms of the last ACTION_UP is timed from that
                    // UP; otherwise from now.
                    svc.onNav(upNs.takeIf { it != 0L && System.nanoTime() - it < 50_000_000L } ?: System.nanoTime())
                    PerfLog.gestureRecognized()
                    svc.device.tickTime(); svc.markSource(1); gestures++
                }
                else -> {}
            }
        } catch (_: Throwable) {}
        // Signed read of the upper 32 bits; zero or negative means no further tick.
        val ttl = (packed ushr 32).toInt()
        // Scheduled against the event's own uptime clock, so a 30 ms delay on an event at 1000
        // fires at 1030 regardless of handling lag.
        if (ttl > 0) threadHandler.postAtTime(tick, now + ttl)
    }

    override fun onMotionEvent(event: MotionEvent) {
        // Pointers beyond ten are dropped so the payload fits 20 + 10 x 12 = 140 bytes.
        val n = minOf(event.pointerCount, MAX_P)
        buf.putInt(0, event.actionMasked)
        buf.putInt(4, event.actionIndex)
        buf.putInt(8, n)
        val ts = event.eventTime
        // The 64-bit event time is split low word first at 12, high word at 16.
        buf.putInt(12, ts.toInt()); buf.putInt(16, (ts ushr 32).toInt())
        for (i in 0 until n) {
            // Each pointer takes 12 bytes: id, raw x float bits, raw y float bits.
            val o = 20 + i * 12
            buf.putInt(o, event.getPointerId(i))
            buf.putInt(o + 4, java.lang.Float.floatToRawIntBits(event.getX(i)))
            buf.putInt(o + 8, java.lang.Float.floatToRawIntBits(event.getY(i)))
        }
        events++
        // Record the current stroke, capped at 400 events.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) { for (m in stroke) m.recycle(); stroke.clear() }
        if (stroke.size < 400) stroke.add(MotionEvent.obtain(event))
        if (event.actionMasked == MotionEvent.ACTION_DOWN) { svc.speech.stopNow(); downX = event.x.toInt(); downY = event.y.toInt(); Log.i(TAG, "own engine DOWN x=$downX y=$downY events=$events") }
        if (event.actionMasked == MotionEvent.ACTION_UP) upNs = System.nanoTime()
        // Single-pointer moves feed the hover read-aloud of the element under the finger.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1)
            svc.ocrHoverMove(event.x.toInt(), event.y.toInt())
        // Called last so the stroke, speech stop and UP time are already updated when the state
        // machine acts.
        handle(Core.touch(buf), ts)
    }

    override fun onStateChanged(state: Int) { lastState = state }

    fun start(): Boolean {
        // Repeated calls keep the existing registration instead of registering a second callback.
        if (tic != null) return true
        return try {
            val c = svc.getTouchInteractionController(Display.DEFAULT_DISPLAY)
            // Density is set before registering so the first event is scaled correctly.
            Core.touchSetup(svc.getResources().getDisplayMetrics().density)
            // Every callback is posted to the handler thread, which keeps the shared buffer and
            // stroke single-threaded.
            c.registerCallback(Executor { threadHandler.post(it) }, this)
            tic = c; lastError = ""
            Log.i(TAG, "controller registered, display=${c.getDisplayId()} state=${c.getState()}")
            true
        } catch (t: Throwable) { tic = null; lastError = "${t.javaClass.simpleName}: ${t.message ?: ""}"; Log.w(TAG, "controller registration failed", t); false }
    }
    fun stop() {
        // Pending tick is removed first so it cannot fire between unregistering and clearing the
        // controller.
        threadHandler.removeCallbacks(tick)
        try { tic?.unregisterAllCallbacks() } catch (_: Throwable) {}
        tic = null
    }
}
