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
                ((DialerActivity) this.target).backspace();
                return;
            case 1:
                ((DialerActivity) this.target).call();
                return;
            default:
                ((kotlin.jvm.functions.Function0<kotlin.Unit>) this.target).invoke();
                return;
        }
    }
}
