package com.privarix.app.sched;

/** Runs one of several {@code SchedService} tasks, chosen by {@code kind}. */
public final class SchedServiceTasks implements Runnable {
    public final int kind;
    public final SchedService service;

    public SchedServiceTasks(SchedService schedService, int i) {
        this.kind = i;
        this.service = schedService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 finishes the busy state and kind 1 is the stop-soon task. Any other value goes to
        // the cancel-timer-batch path.
        switch (this.kind) {
            case 0:
                this.service.finishBusy();
                return;
            case 1:
                this.service.stopIfIdle();
                return;
            default:
                SchedService.cancelTimerBody(this.service);
                return;
        }
    }
}
