/*
 * Runnable that defers one InCallActivity action. The kind set at construction picks the method,
 * so callers can post refresh, decline, announcement or end checks as separate tasks.
 */
package com.privarix.app.roles.dialer;

/** Runs one of several {@code InCallActivity} tasks, chosen by {@code kind}. */
public final class InCallActivityTasks implements Runnable {
    public final int kind;
    public final InCallActivity activity;

    public InCallActivityTasks(InCallActivity inCallActivity, int i) {
        this.kind = i;
        this.activity = inCallActivity;
    }

    @Override
    public final void run() {
        // Kinds 0 and 3 both call refreshScreen and so behave the same. Kind 1 calls offerDecline,
        // kind 2 calls announceCall, and any other value runs finishIfEnded.
        switch (this.kind) {
            case 0:
                this.activity.refreshScreen();
                return;
            case 1:
                this.activity.offerDecline();
                return;
            case 2:
                this.activity.announceCall();
                return;
            case 3:
                this.activity.refreshScreen();
                return;
            default:
                this.activity.finishIfEnded();
                return;
        }
    }
}
