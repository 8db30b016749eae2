package com.privarix.app.edition;

import android.app.Application;

/**
 * kind 0 shows the toast of a shortcut made, and every other kind that of a shortcut removed;
 * both receive the same application and band.
 */
public final class EditionOnAppCreateRunnable implements Runnable {
    public final int kind;

    public EditionOnAppCreateRunnable(Application application, String band, int kind) {
        this.kind = kind;
        this.application = application;
        this.band = band;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                EditionRuleToggleKt.showToast(this.application, this.band);
                return;
            default:
                EditionRuleToggleKt.showToast(this.application, this.band);
                return;
        }
    }
    public final Application application;
    public final String band;
}
