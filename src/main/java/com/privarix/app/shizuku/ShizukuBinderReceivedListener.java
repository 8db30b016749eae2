package com.privarix.app.shizuku;

import rikka.shizuku.Shizuku;

/** Forwards Shizuku binder-received events to {@link ShizukuKeySource}. */
public final class ShizukuBinderReceivedListener implements Shizuku.OnBinderReceivedListener {
    @Override
    public final void onBinderReceived() {
        ShizukuKeySource.handleBinderReceived();
    }
}
