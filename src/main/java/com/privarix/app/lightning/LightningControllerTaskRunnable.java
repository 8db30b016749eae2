package com.privarix.app.lightning;

/**
 * The same controller and text are handed to one of three lambdas picked by kind; any kind above 1
 * runs fxLambda.
 */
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
                LightningController$vBarge$2.bargeLambda(this.controller, this.text);
                return;
            case 1:
                LightningController$gameHost$1.timeoutLambda(this.controller, this.text);
                return;
            default:
                LightningController$gameHost$1.fxLambda(this.controller, this.text);
                return;
        }
    }
    public final LightningController controller;
    public final String text;
}
