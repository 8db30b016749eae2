/*
 * Click listener for two home-grid controls. Kind 0 calls openSystemSettings on the held activity,
 * and every other kind calls openHomePicker.
 */
package com.privarix.app.roles.home;

import android.view.View;

/** Home grid click handlers. */
public final class HomeLauncherClickListener implements View.OnClickListener {
    public final int kind;
    public final HomeLauncherActivity activity;

    public HomeLauncherClickListener(HomeLauncherActivity homeLauncherActivity, int i) {
        this.kind = i;
        this.activity = homeLauncherActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kind has no range check, so a value such as 5 or -1 behaves like 1.
        switch (this.kind) {
            case 0:
                this.activity.openSystemSettings();
                return;
            default:
                this.activity.openHomePicker();
                return;
        }
    }
}
