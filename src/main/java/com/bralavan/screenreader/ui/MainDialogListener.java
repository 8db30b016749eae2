/*
 * Forwards a dialog button click, together with the stored kind, activity and text, to
 * MainActivity.onGestureOptionClicked. That handler, not this class, branches on kind.
 */
package com.bralavan.screenreader.ui;

import android.content.DialogInterface;

public final class MainDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public MainDialogListener(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.onGestureOptionClicked(kind, activity, text, dialog, which);
    }
}
