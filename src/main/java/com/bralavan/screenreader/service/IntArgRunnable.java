/*
 * Defers a single int argument to one of several static handlers chosen by which: clearing busy
 * state, cancelling a translation, relistening, or checking whether speech is audible.
 */
package com.bralavan.screenreader.service;

public final class IntArgRunnable implements Runnable {
    public final int which;
    public final int value;

    public IntArgRunnable(int value, int which) {
        this.which = which;
        this.value = value;
    }

    @Override
    public void run() {
        switch (which) {
            case 0:
                com.bralavan.screenreader.service.AiDescriber.clearBusyFor(value);
                break;
            case 1:
                com.bralavan.screenreader.service.AiTranslator.cancelIfCurrent(value);
                break;
            // Cases 2 and 3 both call relistenIfCurrent with the same value, so either selector
            // behaves identically.
            case 2:
                com.bralavan.screenreader.service.Lightning.relistenIfCurrent(value);
                break;
            case 3:
                com.bralavan.screenreader.service.Lightning.relistenIfCurrent(value);
                break;
            // Every which above 3, and any negative, reaches the audibility check.
            default:
                com.bralavan.screenreader.service.PerfLog.checkTtsAudible(value);
                break;
        }
    }
}
