/*
 * Defers one of three Actions calls on a stored text until run: which 0 runs the text as a
 * command, 1 launches an activity named by it, and any other value announces it.
 */
package com.bralavan.screenreader.service;

public final class ActionsRunnable implements Runnable {
    public final int which;
    public final com.bralavan.screenreader.service.Actions actions;
    public final String text;

    public ActionsRunnable(com.bralavan.screenreader.service.Actions actions, String text, int which) {
        this.which = which;
        this.actions = actions;
        this.text = text;
    }

    @Override
    public void run() {
        switch (which) {
            case 0:
                actions.runTextCommand(text);
                break;
            case 1:
                actions.launchActivity(text);
                break;
            // Values other than 0 and 1, negatives included, all fall through to announcing the
            // text.
            default:
                actions.announceText(text);
                break;
        }
    }
}
