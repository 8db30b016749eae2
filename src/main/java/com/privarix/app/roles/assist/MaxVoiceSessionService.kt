/*
 * Handles the assist gesture by launching Lightning from the session's onShow, using
 * startAssistantActivity and falling back to a plain startActivity. The session then hides and
 * finishes itself 200 ms later. Independently, a watchdog runs 1500 ms after show and starts
 * VoiceChatService explicitly if it is neither running nor pending. onHide uses the shownAt time
 * recorded in onShow to decide whether voice chat should be stopped.
 */
package com.privarix.app.roles.assist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService
import android.view.WindowManager

import com.privarix.app.lightning.LightningActivity
import com.privarix.app.lightning.LtLat
import com.privarix.app.lightning.chat.VoiceChatService

/** Handles the system assist gesture by opening Lightning. */
class MaxVoiceSessionService : VoiceInteractionSessionService() {

    /**
     * Errors from super.onCreate or the prewarm are only logged, so they do not escape service
     * creation.
     */
    override fun onCreate() {
        try {
            super.onCreate()
            VoiceChatService.prewarm(this, "session service")
        } catch (t: Throwable) {
            AssistLog.fail("session onCreate: ${t::class.java.simpleName}")
        }
    }

    override fun onNewSession(args: Bundle?): VoiceInteractionSession =
        object : VoiceInteractionSession(this@MaxVoiceSessionService) {
            private val handler = Handler(Looper.getMainLooper())
            private val watchdogHandler = Handler(Looper.getMainLooper())
            // Stays 0 until onShow runs, so an onHide before any show sees an age equal to the
            // current epoch time. That age is far above 1500, which leaves only the UI and grace
            // checks deciding the stop.
            @Volatile private var shownAt = 0L

            override fun onPrepareShow(args: Bundle?, showFlags: Int) {
                try {
                    // AssistLog is reset for each trigger, before any mark from this show is
                    // written.
                    AssistLog.reset()
                    LtLat.start("assistant_trigger")
                    super.onPrepareShow(args, showFlags)
                } catch (t: Throwable) {
                    AssistLog.fail("onPrepareShow: ${t::class.java.simpleName}")
                }
            }

            override fun onShow(args: Bundle?, showFlags: Int) {
                try {
                    super.onShow(args, showFlags)
                    // Set after super.onShow; onHide measures the session's age from this value.
                    shownAt = System.currentTimeMillis()
                    VoiceChatService.markAssistActivated("session_onShow")
                    AssistLog.mark("session_show_open_lightning")

                    try {
                        // Lets the session window appear over the lock screen; a failure here is
                        // ignored so the launch still happens.
                        window?.window?.addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        )
                    } catch (_: Throwable) {}

                    // NEW_TASK allows the fallback start from a non-activity context, and
                    // SINGLE_TOP with CLEAR_TOP reuses an existing Lightning instance instead of
                    // stacking a new one.
                    val intent = LightningActivity.intentAssist(context)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                        .putExtra("fmd.from_assist", true)

                    try {
                        // If this throws, the same intent is retried with context.startActivity; a
                        // second failure is only logged.
                        startAssistantActivity(intent)
                        AssistLog.mark("startAssistantActivity_lightning")
                    } catch (t: Throwable) {
                        AssistLog.fail("startAssistantActivity: ${t::class.java.simpleName}: ${t.message}")
                        try {
                            context.startActivity(intent)
                            AssistLog.mark("startActivity_lightning")
                        } catch (t2: Exception) {
                            AssistLog.fail("Lightning start: ${t2::class.java.simpleName}: ${t2.message}")
                        }
                    }

                    // The watchdog fires after the session has finished, so it is given the
                    // application context rather than the session's.
                    val app = context.applicationContext
                    watchdogHandler.postDelayed({ runWatchdog(app) }, 1500)
                    // Posted after the watchdog, so the watchdog still runs 1500 ms after show
                    // even though the session is hidden at 200 ms, since onHide clears only the
                    // session handler and the watchdog is on its own handler.
                    handler.postDelayed({ hideAndFinish() }, 200)
                } catch (t: Throwable) {
                    // Any failure while showing hides the session, and errors from hide are
                    // swallowed.
                    AssistLog.fail("onShow: ${t::class.java.simpleName}: ${t.message}")
                    try { hide() } catch (_: Throwable) {}
                }
            }

            override fun onHide() {
                // Drops any pending hide so it cannot fire on a session that is
                // already going away.
                handler.removeCallbacksAndMessages(null)
                // With the 200 ms auto-hide, age is about 200, so the skip branch runs and the
                // session's own hide never stops voice chat.
                val age = System.currentTimeMillis() - shownAt
                // Voice chat is stopped only when all three hold: the session is older than 1500
                // ms, Lightning's UI is not visible, and no activation grace is in effect.
                if (age > 1500 && !LightningActivity.uiVisible && !VoiceChatService.inActivateGrace()) {
                    try { VoiceChatService.leaveStop(context, "session_onHide") } catch (_: Throwable) {}
                } else {
                    AssistLog.mark("session_onHide_skip age=$age ui=${LightningActivity.uiVisible} grace=${VoiceChatService.inActivateGrace()}")
                }
                try { super.onHide() } catch (_: Throwable) {}
            }

            private fun runWatchdog(context: Context) {
                // After this early return, the remote report is posted whether startExplicit
                // succeeds, fails or throws.
                if (VoiceChatService.running || VoiceChatService.pending) return
                AssistLog.mark("session_watchdog_no_svc")
                try {
                    val (ok, message) = VoiceChatService.startExplicit(context)
                    AssistLog.mark(
                        if (ok) "session_watchdog_startExplicit_ok" else "session_watchdog_fail:$message"
                    )
                } catch (t: Throwable) {
                    AssistLog.fail("watchdog: ${t::class.java.simpleName}")
                }
                AssistLog.postRemoteAsync(context, "session_no_svc")
            }

            private fun hideAndFinish() {
                try {
                    // If hide throws, finish is skipped.
                    hide()
                    finish()
                } catch (_: Throwable) {}
            }
        }
}
