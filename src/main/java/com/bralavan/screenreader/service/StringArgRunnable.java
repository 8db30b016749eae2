/*
 * Defers a static call with one string: which 0 speaks a description, 1 speaks a translation, and
 * any other value runs the custom tabs may-launch handler.
 */
package com.bralavan.screenreader.service;

public final class StringArgRunnable implements Runnable {
    public final int which;
    public final String text;

    /**
     * text is stored as given, so a null reaches the targets unchanged.
     */
    public StringArgRunnable(String text, int which) {
        this.which = which;
        this.text = text;
    }

    @Override
    public void run() {
        switch (which) {
            case 0:
                com.bralavan.screenreader.service.AiDescriber.speakText(text);
                break;
            case 1:
                com.bralavan.screenreader.service.AiTranslator.speak(text);
                break;
            default:
                com.privarix.app.roles.browser.MaxCustomTabsService.runMayLaunch(text);
                break;
        }
    }
}
