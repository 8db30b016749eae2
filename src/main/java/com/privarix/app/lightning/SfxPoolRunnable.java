/*
 * Defers a named call on an LtSfx.Pool. kind 0 calls LtSfx.warmLiveEffect, and any other value
 * calls LtSfx.Pool.wantFromAssets, both with the pool and name stored at construction.
 */
package com.privarix.app.lightning;

public final class SfxPoolRunnable implements Runnable {
    public final int kind;

    public SfxPoolRunnable(LtSfx.Pool pool, String name, int kind) {
        this.kind = kind;
        this.pool = pool;
        this.name = name;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LtSfx.warmLiveEffect(this.pool, this.name);
                return;
            default:
                LtSfx.Pool.wantFromAssets(this.pool, this.name);
                return;
        }
    }
    public final LtSfx.Pool pool;
    public final String name;
}
