/*
 * Runs one static cleanup call chosen by kind. kind 0 calls LightningKeysActivity.clearClipboard,
 * 1 calls LtMute.runCapRestore and 2 calls LtMute.runEndRestore. Any other value calls
 * LtSfx.releaseKeptPool.
 */
package com.privarix.app.lightning;

public final class LightningCleanupRunnable implements Runnable {
    public final int kind;

    public LightningCleanupRunnable(int kind) {
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LightningKeysActivity.clearClipboard();
                return;
            case 1:
                LtMute.runCapRestore();
                return;
            case 2:
                LtMute.runEndRestore();
                return;
            default:
                LtSfx.releaseKeptPool();
                return;
        }
    }
}
