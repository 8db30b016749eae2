package com.privarix.app.roles.call;

/** Runs one of several {@code CallAgentService} tasks, chosen by {@code kind}. */
public final class CallAgentTasks implements Runnable {
    public final int kind;
    public final CallAgentService service;

    /**
     * The argument order is service first, then kind, so kind is the last constructor argument.
     */
    public CallAgentTasks(CallAgentService callAgentService, int i) {
        this.kind = i;
        this.service = callAgentService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any kind other than 0 or 1 falls through to the default task, so an unknown value never
        // throws.
        switch (this.kind) {
            case 0:
                CallAgentService.callTimerRunnable$lambda$1(this.service);
                return;
            case 1:
                CallAgentService.speakWhenBtAudioLive$lambda$5$lambda$4(this.service);
                return;
            default:
                CallAgentService.btAudioIneffectiveRunnable$lambda$7$lambda$6(this.service);
                return;
        }
    }
}
