/*
 * Click listener whose host type depends on its kind. Kind 0 treats the host as DefaultsActivity
 * and opens scheduled tasks, and any other kind treats it as BrowserActivity for the site-menu
 * button.
 */
package com.privarix.app.roles;

import android.view.View;

import com.privarix.app.roles.browser.BrowserActivity;

import androidx.appcompat.app.AppCompatActivity;

public final class RoleClickListener implements View.OnClickListener {
    public final int kind;
    public final AppCompatActivity host;

    /**
     * The host must match the kind, or the cast in onClick throws ClassCastException.
     */
    public RoleClickListener(AppCompatActivity hostScreen, int i) {
        this.kind = i;
        this.host = hostScreen;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                DefaultsActivity.openScheduledTasks((DefaultsActivity) this.host, view);
                return;
            default:
                BrowserActivity.onSiteMenuButtonClick((BrowserActivity) this.host, view);
                return;
        }
    }
}
