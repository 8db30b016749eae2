package com.privarix.app.lightning;

import g.b_2;

/**
 * kind 0 expects a Boolean and passes it to onMicResult2; any other kind casts the result to g.a_2
 * for onSysSttResult. A wrong type throws ClassCastException.
 */
public final class LightningActivityCallback implements b_2 {
    public final int kind;

    public LightningActivityCallback(LightningActivity lightningActivity, int kind) {
        this.kind = kind;
        this.activity = lightningActivity;
    }

    @Override // g.b_2
    public final void b(Object obj) {
        switch (this.kind) {
            case 0:
                {
                    boolean booleanValue = ((Boolean) obj).booleanValue();
                    LightningActivity.onMicResult2(this.activity, booleanValue);
                    return;
                }
            default:
                LightningActivity.onSysSttResult(this.activity, (g.a_2) obj);
                return;
        }
    }
    public final LightningActivity activity;
}
