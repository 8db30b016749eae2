/*
 * Defers applying the reader enabled flag to the mix mode singleton, so the change can be posted
 * to another thread or handler.
 */
package com.bralavan.screenreader.service;

public final class MixModeRunnable implements Runnable {
    public final boolean enabled;

    public MixModeRunnable(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void run() {
        com.bralavan.screenreader.service.MixMode.INSTANCE.applyReaderState(enabled);
    }
}
