/*
 * Shows over the keyguard, tries to get the device unlocked, then reports the outcome to
 * AssistLock.done and finishes. With no KeyguardManager, or an unlocked device, it reports success
 * at once. Otherwise it asks the system to dismiss the keyguard and reports true on success, or
 * false on error or cancel.
 */
package com.privarix.app.roles.assist;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Bundle;

public final class AssistUnlockActivity extends Activity {
    public static final int $stable = 0;

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AssistLock assistLock = AssistLock.INSTANCE;
        assistLock.overKeyguard(this);
        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        // Nothing is locked, so success is reported immediately and no dismiss request is made.
        if (keyguardManager == null || !keyguardManager.isKeyguardLocked()) {
            assistLock.done(true);
            finish();
        } else {
            // Each of the three callback paths both reports a result and finishes the activity, so
            // the activity does not stay open after the request resolves.
            keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override // android.app.KeyguardManager.KeyguardDismissCallback
                public void onDismissSucceeded() {
                    AssistLock.INSTANCE.done(true);
                    AssistUnlockActivity.this.finish();
                }

                @Override // android.app.KeyguardManager.KeyguardDismissCallback
                public void onDismissError() {
                    AssistLock.INSTANCE.done(false);
                    AssistUnlockActivity.this.finish();
                }

                @Override // android.app.KeyguardManager.KeyguardDismissCallback
                public void onDismissCancelled() {
                    AssistLock.INSTANCE.done(false);
                    AssistUnlockActivity.this.finish();
                }
            });
        }
    }
}
