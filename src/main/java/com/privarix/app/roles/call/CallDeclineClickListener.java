/*
 * One dialog listener class serves two decline dialogs. Each instance carries the activity, two
 * strings, the reason and a callback, and on a click it forwards them to a CallDecline handler
 * chosen by kind, together with the clicked dialog and the button index. The kind also decides how
 * the untyped input field is read, so the constructor's object argument must match it.
 */
package com.privarix.app.roles.call;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

/** Handles decline-related {@code DialogInterface.OnClickListener} dispatch. */
public final class CallDeclineClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final String body;
    /**
     * Holds a String for kind 0 and an EditText for every other kind. onClick casts it to match,
     * and throws ClassCastException if the object and the kind disagree.
     */
    public final Object input;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> listener;
    public final CallMgmt.Reason reason;
    public final String title;

    public CallDeclineClickListener(Activity activity, String str, String str2, CallMgmt.Reason reason, Object obj, kotlin.jvm.functions.Function0<kotlin.Unit> overlayOwner, int i) {
        this.kind = i;
        this.activity = activity;
        this.title = str;
        this.body = str2;
        this.reason = reason;
        this.input = obj;
        this.listener = overlayOwner;
    }

    @Override
    // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Kind 0 goes to handleChoice with the input as text. Any other kind goes to
        // handleCustomText with the input as the field to read.
        switch (this.kind) {
            case 0:
                String str = (String) this.input;
                kotlin.jvm.functions.Function0<kotlin.Unit> overlayOwner = this.listener;
                CallDecline.handleChoice(this.activity, this.title, this.body, this.reason, str, overlayOwner, dialogInterface, i);
                return;
            default:
                EditText editText = (EditText) this.input;
                kotlin.jvm.functions.Function0<kotlin.Unit> overlayOwner2 = this.listener;
                CallDecline.handleCustomText(this.activity, this.title, this.body, this.reason, editText, overlayOwner2, dialogInterface, i);
                return;
        }
    }
}
