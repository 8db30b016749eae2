/*
 * Wraps a process and the StringBuilder that collects its output so a reader can run on its own
 * thread. Kind 0 uses ShellService's reader; any other kind uses the reader in
 * KeyEventUserService.
 */
package com.bralavan.screenreader.shizuku;

import com.privarix.app.shizuku.KeyEventUserService;

// Runs one of two process output readers, chosen by kind.
public final class ProcessDrainTask implements Runnable {
    public final int kind;
    public final Process process;
    public final StringBuilder output;

    public ProcessDrainTask(Process process, StringBuilder output, int kind) {
        this.kind = kind;
        this.process = process;
        this.output = output;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: ShellService.readOutput(process, output); break;
            default: KeyEventUserService.readOutput(process, output); break;
        }
    }
}
