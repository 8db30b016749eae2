/*
 * Defers one speech operation chosen by which: 0 runs the gate stop task, 1 takes audio focus, 2
 * releases focus, and anything else runs init.
 */
package com.bralavan.screenreader.service;

public final class SpeechRunnable implements Runnable {
    public final int which;
    public final com.bralavan.screenreader.service.Speech speech;

    public SpeechRunnable(com.bralavan.screenreader.service.Speech speech, int which) {
        this.which = which;
        this.speech = speech;
    }

    @Override
    public void run() {
        switch (which) {
            case 0:
                speech.gateStopTask();
                break;
            case 1:
                speech.takeFocus();
                break;
            // Focus is released only if speech is idle when this runs, so a delayed release posted
            // during an utterance does nothing while speaking continues.
            case 2:
                if (!speech.isSpeaking()) speech.releaseFocus();
                break;
            default:
                speech.init();
                break;
        }
    }
}
