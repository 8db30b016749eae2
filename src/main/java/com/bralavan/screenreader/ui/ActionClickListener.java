package com.bralavan.screenreader.ui;

import android.view.View;

import o2.a_2;

public final class ActionClickListener implements View.OnClickListener {
    public final a_2 action;

    public ActionClickListener(a_2 action) {
        this.action = action;
    }

    /**
     * Forwards the clicked view together with the stored action to the shared row handler.
     */
    @Override
    public final void onClick(View v) {
        Ui.onRowClick(v, action);
    }
}
