/*
 * Defers one text operation on a reader service, chosen by which: running the text as an action,
 * copying it, speaking it, or speaking it as hover feedback.
 */
package com.bralavan.screenreader.service;

public final class ReaderTextRunnable implements Runnable {
    public final int which;
    public final com.bralavan.screenreader.service.ReaderService service;
    public final String text;

    public ReaderTextRunnable(com.bralavan.screenreader.service.ReaderService service, String text, int which) {
        this.which = which;
        this.service = service;
        this.text = text;
    }

    @Override
    public void run() {
        switch (which) {
            case 0:
                service.getActions().run(text);
                break;
            case 1:
                service.copyText(text);
                break;
            case 2:
                // Speaks with the same fixed arguments (true, 0, 0, 0) that the speak case in
                // ObjectPairRunnable uses.
                service.getSpeech().speak(text, true, 0, 0, 0);
                break;
            default:
                service.speakHover(text);
                break;
        }
    }
}
