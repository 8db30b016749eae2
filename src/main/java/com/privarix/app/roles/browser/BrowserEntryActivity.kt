package com.privarix.app.roles.browser

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Exported entry point for the browser role. Routes incoming intents to the
 * in-process browser:
 *   - ordinary in-app / deep-link URLs → [BrowserActivity]
 *   - Custom Tabs launches (intent carries a session extra) → [CustomTabActivity]
 */
class BrowserEntryActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val src = intent
        val custom: Boolean = src != null &&
            (src.hasExtra("android.support.customtabs.extra.SESSION") ||
                src.hasExtra("androidx.browser.customtabs.extra.SESSION_ID"))
        // Copying the incoming intent keeps its data, action and extras; only the target class is
        // replaced.
        val exit: Intent = Intent(src).setClass(
            this,
            if (custom) CustomTabActivity::class.java else BrowserActivity::class.java,
        )
        // Clearing the package removes any package restriction the caller set, so only the
        // explicit component is used for routing.
        exit.setPackage(null)

        // Custom tabs stay in the caller's task; plain browser launches get a new one.
        if (exit.component?.className == CustomTabActivity::class.java.name) {
            // Both flags are cleared so the Custom Tab opens in the caller's task even if the
            // caller asked for a new one.
            exit.flags = exit.flags and
                (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT).inv()
        } else {
            exit.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            startActivity(exit)
        } catch (_: Exception) {
            // Launch failures are ignored; this trampoline finishes either way.
        }
        finish()
        // Called after finish so the trampoline closes with no visible animation.
        overridePendingTransition(0, 0)
    }
}
