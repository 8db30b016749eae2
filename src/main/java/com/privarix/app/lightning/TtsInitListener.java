package com.privarix.app.lightning;

import android.speech.tts.TextToSpeech;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

/**
 * Routes the TTS init status to one of four handlers by kind. The target is stored as CancellableContinuation and cast
 * back to CancellableContinuationImpl, so it must really be a CancellableContinuationImpl.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final int kind;

    public TtsInitListener(CancellableContinuationImpl target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.speech.tts.TextToSpeech.OnInitListener
    public final void onInit(int status) {
        switch (this.kind) {
            case 0:
                LightningVoice$phone$2.onInit((CancellableContinuationImpl) this.target, status);
                return;
            case 1:
                LightningVoice$speakCastQueued$ok$1.onInit((CancellableContinuationImpl) this.target, status);
                return;
            case 2:
                LightningVoice$warmPhone$2.onInit((CancellableContinuationImpl) this.target, status);
                return;
            default:
                LtPhoneTts$with$2.onInit((CancellableContinuationImpl) this.target, status);
                return;
        }
    }
    public final CancellableContinuation target;
}
