/*
 * One callback class serves two result launchers. It forwards each result, together with its
 * activity, to a static handler on LiveActivity.
 */
package com.privarix.app.lightning.live;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class LiveActivityCallback implements ActivityResultCallback<Object> {
    public final int kind;
    public final LiveActivity activity;

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            // Kind 0 expects a Map of permission results; any other kind expects an ActivityResult.
            case 0:
                LiveActivity.onPermissionsResult(this.activity, (Map) obj);
                return;
            default:
                LiveActivity.onProjectionResult(this.activity, (ActivityResult) obj);
                return;
        }
    }

    /**
     * The kind must match the contract of the launcher this callback is registered with. A
     * mismatch makes the cast in onActivityResult throw ClassCastException.
     */
    public LiveActivityCallback(LiveActivity liveActivity, int i) {
        this.kind = i;
        this.activity = liveActivity;
    }
}
