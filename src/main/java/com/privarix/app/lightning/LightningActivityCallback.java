package com.privarix.app.lightning;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * kind 0 expects a Boolean and passes it to onMicPermissionResult; any other kind casts the result to ActivityResult
 * for onSysSttResult. A wrong type throws ClassCastException.
 */
public final class LightningActivityCallback implements ActivityResultCallback<Object> {
    public final int kind;

    public LightningActivityCallback(LightningActivity lightningActivity, int kind) {
        this.kind = kind;
        this.activity = lightningActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 0:
                {
                    boolean booleanValue = ((Boolean) obj).booleanValue();
                    LightningActivity.onMicPermissionResult(this.activity, booleanValue);
                    return;
                }
            default:
                LightningActivity.onSysSttResult(this.activity, (ActivityResult) obj);
                return;
        }
    }
    public final LightningActivity activity;
}
