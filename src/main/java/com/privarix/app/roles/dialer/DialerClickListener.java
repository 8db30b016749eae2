/*
 * Click listener for one dialpad key. It stores the key's string and on a click passes it to the
 * activity, as a normal press for kind 0 or as a held press for any other kind.
 */
package com.privarix.app.roles.dialer;

import android.view.View;

/** {@code DialerActivity.addDialpadKey} click handlers. */
public final class DialerClickListener implements View.OnClickListener {
    public final int kind;
    public final DialerActivity activity;
    /**
     * The same string goes to both pressKey and pressHeldKey, and it is stored as given, with no
     * check for null or empty.
     */
    public final String number;

    public DialerClickListener(DialerActivity dialerActivity, String str, int i) {
        this.kind = i;
        this.activity = dialerActivity;
        this.number = str;
    }

    @Override
    // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.pressKey(this.number);
                return;
            default:
                this.activity.pressHeldKey(this.number);
                return;
        }
    }
}
