package com.bralavan.screenreader.service;

/**
 * Pairs one text argument with an actions instance. Case 0 runs the text as a command and case 1
 * opens it as a target. Any other value announces the text.
 */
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
                com.bralavan.screenreader.service.Actions.runTextCommand(actions, text);
                break;
            case 1:
                com.bralavan.screenreader.service.Actions.openTextTarget(actions, text);
                break;
            default:
                com.bralavan.screenreader.service.Actions.announceText(actions, text);
                break;
        }
    }
}
