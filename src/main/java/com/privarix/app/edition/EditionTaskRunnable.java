/*
 * Defers one Edition call on a held Application, chosen by kind when run.
 */
package com.privarix.app.edition;

import android.app.Application;

public final class EditionTaskRunnable implements Runnable {
    public final int kind;

    public EditionTaskRunnable(Application application, int kind) {
        this.kind = kind;
        this.application = application;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // kind 0 calls runGuardRetire and 1 calls retireShortcuts. Any other value, negatives
        // included, falls to warmSfxOnStart.
        switch (this.kind) {
            case 0:
                Edition.runGuardRetire(this.application);
                return;
            case 1:
                Edition.retireShortcuts(this.application);
                return;
            default:
                Edition.warmSfxOnStart(this.application);
                return;
        }
    }
    public final Application application;
}
