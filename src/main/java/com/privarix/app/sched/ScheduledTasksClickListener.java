package com.privarix.app.sched;

import android.view.View;

/** Scheduled tasks screen button click handlers. */
public final class ScheduledTasksClickListener implements View.OnClickListener {
    public final int kind;
    public final ScheduledTasksActivity activity;

    public ScheduledTasksClickListener(ScheduledTasksActivity scheduledTasksActivity, int i) {
        this.kind = i;
        this.activity = scheduledTasksActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kind 0 opens the exact-alarm permission request. Every other value opens the cancel-all
        // dialog.
        switch (this.kind) {
            case 0:
                this.activity.requestExactAlarmPermission();
                return;
            default:
                this.activity.showCancelAllDialog();
                return;
        }
    }
}
