/*
 * Defers one Context-based call. kind 0 calls LightningSettings.retireShortcuts, and any other
 * value calls LtStt.prefetchHints. The stored Context stays reachable for as long as the runnable
 * is held.
 */
package com.privarix.app.lightning;

import android.content.Context;

public final class LightningStartRunnable implements Runnable {
    public final int kind;

    public LightningStartRunnable(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LightningSettings.retireShortcuts(this.context);
                return;
            default:
                LtStt.prefetchHints(this.context);
                return;
        }
    }
    public final Context context;
}
