/*
 * Adapts a Kotlin no-argument function to a View click listener; each click passes the view and
 * function to Ui.onRowClick.
 */
package com.bralavan.screenreader.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ActionClickListener implements View.OnClickListener {
    public final Function0 action;

    public ActionClickListener(Function0 action) {
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        Ui.onRowClick(v, action);
    }
}
