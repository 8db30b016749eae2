/*
 * Carries an activity and a text so the text can be shown later. Kind 0 announces it, kind 1 shows
 * it as a boost result, and any other kind shows it as a toast.
 */
package com.bralavan.screenreader.ui;

// Runs one of several MainActivity text callbacks, chosen by kind.
public final class MainActionTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public MainActionTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: AdvancedAnnounce.Companion.announce(activity, text); break;
            case 1: AdvancedBoostAction.Companion.showBoostResult(activity, text); break;
            default: activity.toast(text); break;
        }
    }
}
