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
        // Kinds 0 to 3 pick a specific lifecycle or refresh task. Any other value runs the
        // refreshScreen lambda, so an out-of-range kind still does work rather than failing.
        switch (this.kind) {
            case 0:
                InCallActivity$onCreate$4.run(this.activity);
                return;
            case 1:
                InCallActivity$onNewIntent$1.run(this.activity);
                return;
            case 2:
                InCallActivity$onResume$1.run(this.activity);
                return;
            case 3:
                InCallActivity.onNewIntent$refreshScreen(this.activity);
                return;
            default:
                InCallActivity.refreshScreen$lambda$30(this.activity);
                return;
        }
    }
}
