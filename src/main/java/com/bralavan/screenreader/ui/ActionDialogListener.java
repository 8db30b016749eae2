package com.bralavan.screenreader.ui;

import android.content.DialogInterface;

import b2.c_2;

import kotlin.jvm.functions.Function1;

import o2.a_2;

// Dialog click listeners, chosen by kind.
public final class ActionDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final c_2 action;

    public ActionDialogListener(c_2 action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kinds 0 and 1 treat the action as a Function1 and kind 2 or higher as an a_2, so the
        // action passed in must be of the type its kind expects.
        switch (kind) {
            case 0: Ui.onChooseItem((Function1) action, dialog, which); break;
            case 1: Ui.onChooseItemAndDismiss((Function1) action, dialog, which); break;
            default: Ui.onConfirmOk((a_2) action, dialog, which); break;
        }
    }
}
