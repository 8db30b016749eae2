package com.privarix.app.roles.dialer;

import android.view.View;

/** Dialer and in-call button click handlers. */
public final class DialerViewClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * The target's type depends on kind: a DialerActivity for 0 and 1, and a Function0 for
     * anything else.
     */
    public DialerViewClickListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The casts below are unchecked until run. A target of the wrong type for its kind throws
        // a ClassCastException on click.
        switch (this.kind) {
            case 0:
                DialerActivity.buildLayout$lambda$7((DialerActivity) this.target, view);
                return;
            case 1:
                DialerActivity.buildLayout$lambda$8((DialerActivity) this.target, view);
                return;
            default:
                InCallActivity.addButton$lambda$13(view, (kotlin.jvm.functions.Function0<kotlin.Unit>) this.target);
                return;
        }
    }
}
