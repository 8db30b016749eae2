/*
 * Defers one call on a LightningController, chosen by kind. kind 0 calls barged, 1 calls
 * gameTimeout, and any other value calls gameFx, each with the text stored at construction.
 */
package com.privarix.app.lightning;

public final class LightningControllerTaskRunnable implements Runnable {
    public final int kind;

    public LightningControllerTaskRunnable(LightningController lightningController, int kind, String text) {
        this.kind = kind;
        this.controller = lightningController;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.controller.barged(this.text);
                return;
            case 1:
                this.controller.gameTimeout(this.text);
                return;
            default:
                this.controller.gameFx(this.text);
                return;
        }
    }
    public final LightningController controller;
    /**
     * Passed to the controller as given, since nothing here checks it for null.
     */
    public final String text;
}
