package com.privarix.app.lightning;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/** Wraps either a LightningKeysActivity (result callback) or an espeak Sink (audio forwarding). */
public final class LightningKeysSink implements ActivityResultCallback<Object>, EspeakNative.Sink {
    /**
     * The target type must match the interface being used: an activity for onActivityResult(), and an
     * EspeakNative.Sink for onAudio(). A mismatch throws ClassCastException.
     */
    public final Object target;

    public LightningKeysSink(Object obj) {
        this.target = obj;
    }

    @Override
    public void onActivityResult(Object result) {
        LightningKeysActivity.onLegacyAuthResult((LightningKeysActivity) this.target, (ActivityResult) result);
    }

    @Override // com.privarix.app.lightning.EspeakNative.Sink
    public boolean onAudio(short[] samples, int sampleRate) {
        // Returns whatever deliverAudio returns, which becomes the boolean the native side
        // receives.
        return LtEspeak.deliverAudio((EspeakNative.Sink) this.target, samples, sampleRate);
    }
}
