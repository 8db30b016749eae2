/*
 * Bundles a PCM short buffer, its sample count, an AudioTrack and a LiveFxOut. When run, it passes
 * them to one of two static LiveFxOut write methods.
 */
package com.privarix.app.lightning.live;

import android.media.AudioTrack;

public final class LiveFxTask implements Runnable {
    public final int kind;
    public final int sampleCount;
    public final short[] samples;
    public final LiveFxOut out;
    public final AudioTrack track;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LiveFxOut.writePlayPcm(this.out, this.track, this.samples, this.sampleCount);
                return;
            default:
                LiveFxOut.writePlay(this.out, this.track, this.samples, this.sampleCount);
                return;
        }
    }

    /**
     * i is the number of samples to use from sArr, and i2 is the kind: 0 selects writePlayPcm, and
     * any other value selects writePlay.
     */
    public LiveFxTask(LiveFxOut liveFxOut, AudioTrack audioTrack, short[] sArr, int i, int i2) {
        this.kind = i2;
        this.out = liveFxOut;
        this.track = audioTrack;
        this.samples = sArr;
        this.sampleCount = i;
    }
}
