/*
 * Helpers for assist invocations on a locked device. requestUnlock launches AssistUnlockActivity
 * and suspends on a deferred until done completes it or the timeout runs out. The pending deferred
 * is the only state shared between the two, and each new request completes any older waiter with
 * false before replacing it.
 */
package com.privarix.app.roles.assist

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import com.privarix.app.lightning.LtUsage
import com.privarix.app.service.GestureAccessibilityService

/**
 * Lock-screen assist: make the invocation UI show over the keyguard and, when the
 * device is locked, ask the user to unlock it.
 */
object AssistLock {

    /** True while the device keyguard/lockscreen is up. */
    fun locked(c: Context): Boolean = try {
        (c.getSystemService(KeyguardManager::class.java))?.isKeyguardLocked == true
    } catch (_: Throwable) { false }

    /** Let [a] show over the keyguard + wake screen. */
    fun overKeyguard(a: Activity) {
        // API 27 and above use the helper calls, and older releases set the equivalent deprecated
        // window flags.
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            com.bralavan.screenreader.ui.WindowFlags.showOverLockscreen(a)
            com.bralavan.screenreader.ui.WindowFlags.turnScreenOn(a)
        } else {
            @Suppress("DEPRECATION")
            a.window.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    /** Resolves when the pending unlock completes (unlocked, or the user gave up). */
    @Volatile private var pending: kotlinx.coroutines.CompletableDeferred<Boolean>? = null
    /**
     * With no pending request this does nothing, and clearing pending makes a second call a no-op.
     */
    fun done(success: Boolean) { pending?.complete(success); pending = null }

    /** Replaces the real keyguard unlock flow when set. */
    @Volatile
    var fake: (suspend () -> Boolean)? = null

    /**
     * Ask for an unlock only when the phone is locked, then wait up to
     * [timeoutMs] for [done]. Returns true once the phone is unlocked.
     */
    suspend fun requestUnlock(context: Context, timeoutMs: Long = 25_000L): Boolean {
        // When fake is set, its result is returned with no keyguard check, no activity launch and
        // no pending waiter.
        fake?.let { return it() }
        if (!locked(context)) return true                      // already unlocked
        val waiter = kotlinx.coroutines.CompletableDeferred<Boolean>()
        // Completing the previous waiter with false lets an earlier caller return at once instead
        // of waiting out its own timeout.
        pending?.complete(false); pending = waiter
        val intent = Intent(context, AssistUnlockActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION)
        // Prefer the running accessibility service as the starting context.
        val starter: Context = GestureAccessibilityService.instance ?: context.applicationContext
        try {
            starter.startActivity(intent)
        } catch (_: Throwable) {
            try {
                // If both starts fail, pending is cleared and false is returned without waiting.
                context.applicationContext.startActivity(intent)
            } catch (_: Throwable) {
                pending = null
                return false
            }
        }
        // A timeout gives null, which counts as false.
        val ok = kotlinx.coroutines.withTimeoutOrNull(timeoutMs) { waiter.await() } ?: false
        LtUsage.add("assist", "unlock request -> " + (if (ok) "unlocked" else "still locked"))
        // The keyguard is checked again, so a user who unlocked without done being called, or
        // after done(false), still gets true.
        return ok || !locked(context)
    }

    /** Say the "unlock first" line via a short-lived voice. */
    suspend fun sayUnlockFirst(context: Context) {
        val settings = com.privarix.app.lightning.LightningSettings(context)
        val v = com.privarix.app.lightning.LightningVoice(context.applicationContext, settings)
        try { v.speak(context.getString(com.privarix.app.R.string.fmd_assist_unlock_first)) } catch (_: Throwable) {}
        try { v.release() } catch (_: Throwable) {}
    }
}
