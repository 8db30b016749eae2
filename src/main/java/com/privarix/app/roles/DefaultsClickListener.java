/*
 * Click listener shared by two DefaultsActivity buttons. The kind sends each click, with the
 * activity, the stored button and the clicked view, to the announce toggle for kind 0 or to the
 * read-SMS toggle for any other value.
 */
package com.privarix.app.roles;

import android.view.View;
import android.widget.Button;

public final class DefaultsClickListener implements View.OnClickListener {
    public final DefaultsActivity activity;
    public final Button button;
    public final int kind;

    /**
     * The button is kept separately from the view given to onClick, and both reach the handler.
     */
    public DefaultsClickListener(DefaultsActivity defaultsActivity, Button button, int i) {
        this.kind = i;
        this.activity = defaultsActivity;
        this.button = button;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                DefaultsActivity.toggleAnnounce(this.activity, this.button, view);
                return;
            default:
                DefaultsActivity.toggleReadSms(this.activity, this.button, view);
                return;
        }
    }
}
