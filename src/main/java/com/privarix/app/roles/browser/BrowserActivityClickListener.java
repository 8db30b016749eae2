/*
 * Dialog listener for three BrowserActivity dialogs: kind 0 goes to onTabChosen, kind 1 to
 * onTabClosedConfirm, and any other value to onEngineChosen.
 */
package com.privarix.app.roles.browser;

import android.content.DialogInterface;

public final class BrowserActivityClickListener implements DialogInterface.OnClickListener {
    public final BrowserActivity activity;
    public final int kind;

    public BrowserActivityClickListener(BrowserActivity browserActivity, int i) {
        this.kind = i;
        this.activity = browserActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                BrowserActivity.onTabChosen(this.activity, dialogInterface, i);
                return;
            case 1:
                BrowserActivity.onTabClosedConfirm(this.activity, dialogInterface, i);
                return;
            default:
                BrowserActivity.onEngineChosen(this.activity, dialogInterface, i);
                return;
        }
    }
}
