/*
 * Ties a one-argument Kotlin function and an input target to a dialog button. On a click, kind 0
 * passes the target to Ui as one EditText and any other kind as an ArrayList.
 */
package com.bralavan.screenreader.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

// Dialog confirm listeners, chosen by kind.
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Function1 function;
    public final Object target;

    public DialogClickListener(int kind, Object target, Function1 function) {
        this.kind = kind;
        this.function = function;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The target is cast only here, so a target that does not fit its kind fails with
        // ClassCastException on the click, not at construction.
        switch (kind) {
            case 0: Ui.onInputConfirm(function, (EditText) target, dialog, which); break;
            default: Ui.onInputsConfirm(function, (ArrayList) target, dialog, which); break;
        }
    }
}
