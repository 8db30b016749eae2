/*
 * Passes a click on a settings view to a static MainActivity handler, with the activity and its
 * SharedPreferences. Kind 0 calls onPrimaryPrefClick and any other kind calls
 * onSecondaryPrefClick; each also gets the clicked view.
 */
package com.bralavan.screenreader.ui;

import android.content.SharedPreferences;
import android.view.View;

// Settings click listeners, chosen by kind.
public final class PrefsClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    /**
     * Every click uses the same preferences instance given at construction.
     */
    public final SharedPreferences preferences;

    public PrefsClickListener(MainActivity activity, SharedPreferences preferences, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: MainActivity.onPrimaryPrefClick(activity, preferences, v); break;
            default: MainActivity.onSecondaryPrefClick(activity, preferences, v); break;
        }
    }
}
