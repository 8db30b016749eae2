package com.privarix.app.util

import android.accessibilityservice.GestureDescription
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.privarix.app.service.GestureAccessibilityService

/**
 * Priehľadná aktivita, ktorá sa pokúsi odomknúť uzamknutú obrazovku.
 *
 * Požiada systém o zrušenie keyguardu (`requestDismissKeyguard`). Pri chybe,
 * alebo ak po 2,5 s stále trvá nezabezpečený keyguard, potiahne prstom nahor
 * cez službu prístupnosti. Potom sa aktivita ukončí.
 */
class UnlockActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // These let this transparent activity appear over the lock screen and wake the
            // display, which requestDismissKeyguard needs.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        val km = getSystemService(KeyguardManager::class.java)
        // Nothing to do when the screen is not locked, so the activity closes at once.
        if (km == null || !km.isKeyguardLocked) { finish(); return }

        // Požiadaj systém o zrušenie keyguardu.
        km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() { finish() }   // keyguard zmizol = odomknuté
            override fun onDismissError() {
                // náhradné potiahnutie nahor
                swipeUp(this@UnlockActivity)
                finish()
            }
            override fun onDismissCancelled() { finish() }
        })
        // poistka: ak callback nepríde, po 2,5 s skús potiahnutie
        // (iba pri nezabezpečenom keyguarde) a aktivitu ukonči
        window.decorView.postDelayed({
            // Skipped once a callback has already finished the activity.
            if (!isFinishing) {
                if (km.isKeyguardLocked && !km.isKeyguardSecure) swipeUp(this@UnlockActivity)
                finish()
            }
        }, 2500L)
    }

    companion object {
        /**
         * Spustí odomknutie, ak je obrazovka uzamknutá. Ak sa aktivita nedá
         * spustiť, skúsi potiahnutie nahor a vráti jeho výsledok; inak vráti true.
         */
        fun start(c: Context): Boolean {
            val km = c.getSystemService(KeyguardManager::class.java)
            var started = true
            if (km != null && km.isKeyguardLocked) {
                try {
                    // NEW_TASK is needed to start an activity from a non-activity context such as
                    // a service.
                    c.startActivity(
                        Intent(c, UnlockActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                                Intent.FLAG_ACTIVITY_NO_ANIMATION
                        )
                    )
                } catch (e: Exception) {
                    // If the activity cannot be launched, the swipe is the only attempt and its
                    // result is returned.
                    started = swipeUp(c)
                }
            }
            return started
        }

        /**
         * Potiahne prstom zdola nahor stredom obrazovky cez
         * [GestureAccessibilityService]; false, ak služba nebeží.
         */
        fun swipeUp(c: Context): Boolean {
            // Gestures need the running accessibility service; without it nothing is dispatched.
            val service = GestureAccessibilityService.instance ?: return false
            val dm = c.resources.displayMetrics
            val x = dm.widthPixels / 2f
            val path = Path()
            // Vertical swipe up the middle from 92% to 25% of screen height, e.g. on 1080×2400:
            // x=540, from y=2208 to y=600, in 250 ms.
            path.moveTo(x, dm.heightPixels * 0.92f)
            path.lineTo(x, dm.heightPixels * 0.25f)
            return service.dispatchGesture(
                GestureDescription.Builder()
                    .addStroke(GestureDescription.StrokeDescription(path, 0L, 250L)).build(),
                null,
                null
            )
        }
    }
}
