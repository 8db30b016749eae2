package com.privarix.app.lightning;

import g.b_2;

/** Wraps either a LightningKeysActivity (result callback) or an espeak Sink (audio forwarding). */
public final class LightningKeysSink implements b_2, EspeakNative.Sink {
    /**
     * The target type must match the interface being used: an activity for b(), and an
     * EspeakNative.Sink for onAudio(). A mismatch throws ClassCastException.
     */
    public final Object target;

    public LightningKeysSink(Object obj) {
        this.target = obj;
    }

    @Override // g.b_2
    public void b(Object result) {
        LightningKeysActivity.onLegacyAuthResult((LightningKeysActivity) this.target, (g.a_2) result);
    }

    @Override // com.privarix.app.lightning.EspeakNative.Sink
    public boolean onAudio(short[] samples, int sampleRate) {
        // Returns whatever deliverAudio returns, which becomes the boolean the native side
        // receives.
        return LtEspeak.deliverAudio((EspeakNative.Sink) this.target, samples, sampleRate);
    }
}
