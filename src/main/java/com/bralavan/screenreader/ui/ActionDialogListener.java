package com.bralavan.screenreader.ui;

import android.content.DialogInterface;

import kotlin.Function;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.functions.Function0;

// Dialog click listeners, chosen by kind.
public final class ActionDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Function action;

    public ActionDialogListener(Function action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kinds 0 and 1 treat the action as a Function1 and kind 2 or higher as a Function0, so the
        // action passed in must be of the type its kind expects.
        switch (kind) {
            case 0: Ui.onChooseItem((Function1) action, dialog, which); break;
            case 1: Ui.onChooseItemAndDismiss((Function1) action, dialog, which); break;
            default: Ui.onConfirmOk((Function0) action, dialog, which); break;
        }
    }
}
