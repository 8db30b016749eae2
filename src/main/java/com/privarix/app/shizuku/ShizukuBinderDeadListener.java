package com.privarix.app.shizuku;

import rikka.shizuku.Shizuku;

/** Forwards Shizuku binder-dead events to {@link ShizukuKeySource}. */
public final class ShizukuBinderDeadListener implements Shizuku.OnBinderDeadListener {
    @Override
    public final void onBinderDead() {
        ShizukuKeySource.handleBinderDead();
    }
}
