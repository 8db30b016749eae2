/*
 * Stores only a selector and runs one of twenty-seven argument-free static tasks. This lets one
 * Runnable class be posted for many timers, loops and lifecycle steps: clipboard ticks, receiver
 * handling, listening start and stop, perf log saving, signal and key thread loops, key source
 * connect and release, shell unbinding, and device posture and fold updates. Nothing but which is
 * stored, so each instance carries no state of its own; all state lives in the targets.
 */
package com.bralavan.screenreader.service;

public final class IntTaskRunnable implements Runnable {
    public final int which;

    /**
     * which 0 to 25 map to the numbered cases. Every other value, including negatives, runs the
     * enabled-setting apply in the default branch.
     */
    public IntTaskRunnable(int which) {
        this.which = which;
    }

    @Override
    public void run() {
        // Callers encode the task as a bare int, so renumbering or inserting a case changes what
        // existing call sites with those numbers run; keep the numbers stable.
        switch (which) {
            case 0:
                com.bralavan.screenreader.service.ClipboardCurtainControl.runTick();
                break;
            case 1:
                com.bralavan.screenreader.service.DeviceState$rx$1.handleReceive();
                break;
            case 2:
                com.bralavan.screenreader.service.Lightning.stopSilently();
                break;
            case 3:
                com.bralavan.screenreader.service.Lightning.stopAndAnnounce();
                break;
            case 4:
                com.bralavan.screenreader.service.Lightning.listenNow();
                break;
            case 5:
                com.bralavan.screenreader.service.PerfLog.markAck();
                break;
            case 6:
                com.bralavan.screenreader.service.PerfLog.saveNow();
                break;
            case 7:
                com.bralavan.screenreader.service.ReaderSignal.startLoop();
                break;
            case 8:
                com.bralavan.screenreader.service.Speech.raiseThreadPriority();
                break;
            case 9:
                com.bralavan.screenreader.service.StallLog.tick();
                break;
            case 10:
                com.bralavan.screenreader.shizuku.Shell.unbindNow();
                break;
            case 11:
                com.privarix.app.input.KeyInputHub.drainStatus();
                break;
            case 12:
                com.privarix.app.input.KeyInputHub.runKeyThread();
                break;
            case 13:
                com.privarix.app.input.KeyInputHub.resetMirror();
                break;
            case 14:
                com.privarix.app.shizuku.ShizukuKeySource.runConnect();
                break;
            // Cases 14 to 20 are the key source connection steps, and each calls a distinct static
            // method; only the number tells them apart.
            case 15:
                com.privarix.app.shizuku.ShizukuKeySource.runDisconnect();
                break;
            case 16:
                com.privarix.app.shizuku.ShizukuKeySource.runStart();
                break;
            case 17:
                com.privarix.app.shizuku.ShizukuKeySource.runStop();
                break;
            case 18:
                com.privarix.app.shizuku.ShizukuKeySource.runRetry();
                break;
            case 19:
                com.privarix.app.shizuku.ShizukuKeySource.runRelease();
                break;
            case 20:
                com.privarix.app.shizuku.ShizukuKeySource$connection$1.runRebind();
                break;
            case 21:
                com.privarix.app.system.ShizukuShell.runIdleUnbind();
                break;
            case 22:
                com.privarix.app.util.DeviceStateMonitor.flushGravityNow();
                break;
            case 23:
                com.privarix.app.util.DeviceStateMonitor.postWindowFoldUpdate();
                break;
            case 24:
                com.privarix.app.util.InstantTriggers.tickPosture();
                break;
            case 25:
                com.privarix.app.util.InstantTriggers.tickFold();
                break;
            default:
                com.privarix.app.util.InstantTriggers.applyEnabledSetting();
                break;
        }
    }
}
