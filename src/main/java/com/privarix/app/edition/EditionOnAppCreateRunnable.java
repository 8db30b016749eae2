package com.privarix.app.edition;

import android.app.Application;

/**
 * kind 0 shows the toast, and every other kind goes to showToastAgain; both receive the same
 * application and band.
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
                Edition$onAppCreate$5.showToast(this.application, this.band);
                return;
            default:
                Edition$onAppCreate$5.showToastAgain(this.application, this.band);
                return;
        }
    }
    public final Application application;
    public final String band;
}
