/*
 * Puts itself above the lockscreen and turns the screen on, then asks the system to dismiss the
 * keyguard. It closes once that request succeeds, fails or is cancelled. If no keyguard is locked,
 * it closes at once without asking.
 */
package com.bralavan.screenreader.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

// Shows over the lockscreen, asks to dismiss the keyguard, then finishes.
public final class UnlockActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 27 added these Activity methods; older versions get the same effect from the window
        // flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // The lock flags are set first so the activity is already above the keyguard when the
        // dismissal is requested.
        KeyguardManager km = getSystemService(KeyguardManager.class);
        if (km != null && km.isKeyguardLocked()) {
            // The system prompts the user; the activity finishes on any outcome.
            km.requestDismissKeyguard(this,
                    new KeyguardManager.KeyguardDismissCallback() {
                        @Override public void onDismissSucceeded() { finish(); }
                        @Override public void onDismissError() { finish(); }
                        @Override public void onDismissCancelled() { finish(); }
                    });
        } else {
            finish();
        }
    }
}
