/*
 * Runs one of six calls on a single untyped target, and kind fixes the type the target must have.
 * kind 0 needs a LightningController, 1 a LightningEars, 2 an LtRealSounds.Android, 3 a List and 4
 * an LtSfx.Pool. Any other kind needs a String.
 */
package com.privarix.app.lightning;

import java.util.List;

public final class LightningTaskRunnable implements Runnable {
    public final int kind;

    /**
     * The target is not checked against kind here, so a target of the wrong type throws
     * ClassCastException only when run.
     */
    public LightningTaskRunnable(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((LightningController) this.target).gameStopTick();
                return;
            case 1:
                LightningEars.stopListeningTask((LightningEars) this.target);
                return;
            case 2:
                LtRealSounds.Android.stopNowOf((LtRealSounds.Android) this.target);
                return;
            case 3:
                LtSfx.playLiveParts((List) this.target);
                return;
            case 4:
                LtSfx.warmChatEffects((LtSfx.Pool) this.target);
                return;
            default:
                LtUsage.sendAutoUsage((String) this.target);
                return;
        }
    }
    public final Object target;
}
