/*
 * Runnable that defers one CallAgentService action so it can be posted or scheduled. The kind
 * chosen at construction decides which of three service methods run calls.
 */
package com.privarix.app.roles.call;

/** Runs one of several {@code CallAgentService} tasks, chosen by {@code kind}. */
public final class CallAgentTasks implements Runnable {
    public final int kind;
    public final CallAgentService service;

    public CallAgentTasks(CallAgentService callAgentService, int i) {
        this.kind = i;
        this.service = callAgentService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 calls endAtLimit and kind 1 calls talk. Any other value, negatives included,
        // reaches speakerIfBtIneffective.
        switch (this.kind) {
            case 0:
                this.service.endAtLimit();
                return;
            case 1:
                this.service.talk();
                return;
            default:
                this.service.speakerIfBtIneffective();
                return;
        }
    }
}
