/*
 * Forwards each shared-preference change, with its preferences and key, to one of two handlers.
 * kind 0 goes to KeyInputHub.onPrefsChanged, and any other value goes to
 * InstantTriggers.onPrefChanged.
 */
package com.privarix.app.input;

import android.content.SharedPreferences;

import com.privarix.app.util.InstantTriggers;

public final class InputPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * kind is final, so an instance routes every event to the same handler.
     */
    public final int kind;

    public InputPrefsListener(int kind) {
        this.kind = kind;
    }

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        switch (this.kind) {
            case 0:
                KeyInputHub.onPrefsChanged(sharedPreferences, str);
                return;
            default:
                InstantTriggers.onPrefChanged(sharedPreferences, str);
                return;
        }
    }
}
