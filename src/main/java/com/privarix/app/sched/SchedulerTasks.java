package com.privarix.app.sched;

import android.content.Context;

/** Runs one of the {@code Scheduler} timer tasks for a context and task. */
public final class SchedulerTasks implements Runnable {
    public final int kind;
    public final Context context;
    public final SchedTask task;

    /**
     * The context and task are captured at construction, so the timer runs against this task even
     * if it is rescheduled later.
     */
    public SchedulerTasks(Context context, SchedTask schedTask, int i) {
        this.kind = i;
        this.context = context;
        this.task = schedTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 fires the short timer and any other kind runs its fallback. Both receive the same
        // context and task.
        switch (this.kind) {
            case 0:
                Scheduler.INSTANCE.fireShortTimer(this.context, this.task);
                return;
            default:
                Scheduler.INSTANCE.fireShortTimerFallback(this.context, this.task);
                return;
        }
    }
}
