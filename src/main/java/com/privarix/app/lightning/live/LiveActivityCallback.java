package com.privarix.app.lightning.live;

import g.b_2;

import java.util.Map;

/**
 * One callback type serves two result kinds, so the kind value must match the result object's type
 * or the cast fails.
 */
public final class LiveActivityCallback implements b_2 {
    public final int kind;
    public final LiveActivity activity;

    @Override // g.b_2
    public final void b(Object obj) {
        switch (this.kind) {
            // Kind 0 expects a Map of permission results; any other kind expects a g.a_2 result.
            case 0:
                LiveActivity.onPermissionsResult(this.activity, (Map) obj);
                return;
            default:
                LiveActivity.onProjectionResult(this.activity, (g.a_2) obj);
                return;
        }
    }

    public LiveActivityCallback(LiveActivity liveActivity, int i) {
        this.kind = i;
        this.activity = liveActivity;
    }
}
