/*
 * Entry activity for the assist gesture: on creation it clears the assist log, makes its window
 * show over the keyguard, and then starts LightningActivity in a new task and finishes itself.
 * When the device is locked and the lock-screen setting is off, it first speaks an unlock prompt
 * and waits for an unlock inside a lifecycle coroutine, then hands off whatever the outcome. Every
 * path ends in openLightning, which is also the fallback after any thrown error.
 */
package com.privarix.app.roles.assist

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.privarix.app.lightning.LightningActivity
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LtLat
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.launch

/**
 * Assist Gesture entry. Starts the "after assist request" latency timeline,
 * lifts the screen over the keyguard, asks for unlock if needed, then
 * hands off to [LightningActivity] for the session.
 *
 * Every step is guarded so that the session opens whether or not the
 * unlock prompt or the unlock request succeed.
 */
class AssistEntryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Top-level net: an uncaught exception before the handoff must not
        // crash - fall through to the Lightning session instead.
        try {
        super.onCreate(savedInstanceState)
        // Reset comes before the first mark, so the entries written below start from a cleared
        // log.
        AssistLog.reset()
        AssistLog.mark("AssistEntry")
        // Start the latency timeline unless this continues an existing session.
        if (!intent.getBooleanExtra(EXTRA_FROM_SESSION, false)) LtLat.start("assist_intent")
        // Lock-screen assist: show over a locked phone.
        AssistLock.overKeyguard(this)
        // Both conditions are needed: locked with assistLockScreen on skips the prompt and opens
        // the session straight away, and unlocked never prompts.
        if (AssistLock.locked(this) && !LightningSettings(this).assistLockScreen) {
            // Not shown over the keyguard (pref off) -> ask to unlock once, then
            // open the session. Skipped entirely when "show over lock screen" is on.
            lifecycleScope.launch {
                try {
                    AssistLock.sayUnlockFirst(this@AssistEntryActivity)
                    // The boolean result is ignored, so the session opens whether the unlock
                    // succeeded, timed out or failed to launch.
                    AssistLock.requestUnlock(this@AssistEntryActivity)
                    openLightning()
                } catch (t: Throwable) {
                    AssistLog.fail("unlock: ${t.javaClass.simpleName}")
                    openLightning()
                }
            }
            // Returning here keeps the openLightning call below from running a second time,
            // because the coroutine does the handoff.
            return
        }
        // Open the session immediately in every other case.
        openLightning()
        } catch (t: Throwable) {
            AssistLog.fail("AssistEntry: ${t.javaClass.simpleName}")
            // Each cleanup step has its own try, so a failed handoff still lets finish run.
            try { openLightning() } catch (_: Exception) {}
            try { finish() } catch (_: Exception) {}
        }
    }

    private fun openLightning() {
        try {
            startActivity(LightningActivity.intentAssist(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            AssistLog.mark("AssistEntry->Lightning")
        } catch (t: Throwable) {
            AssistLog.fail("Lightning: ${t.javaClass.simpleName}")
        }
        // Close this entry activity without a transition animation.
        try { finish(); overridePendingTransition(0, 0) } catch (_: Exception) {}
    }

    override fun onStop() {
        super.onStop()
    }

    companion object {
        /** Intent extra: true when launched while continuing an existing session. */
        const val EXTRA_FROM_SESSION = "fmd.assist.from_session"
    }
}
