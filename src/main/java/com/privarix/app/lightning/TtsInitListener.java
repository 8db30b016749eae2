package com.privarix.app.lightning;

import android.speech.tts.TextToSpeech;

import kotlinx.coroutines.CompletableDeferred;

/**
 * Routes the TTS init status to one of four handlers by kind; each completes the target, the
 * readiness its engine's builder awaits.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final int kind;

    public TtsInitListener(CompletableDeferred<Boolean> target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.speech.tts.TextToSpeech.OnInitListener
    public final void onInit(int status) {
        switch (this.kind) {
            case 0:
                TtsInitKt.ttsInitDone(this.target, status);
                return;
            case 1:
                TtsInitKt.ttsInitDone(this.target, status);
                return;
            case 2:
                TtsInitKt.ttsInitDone(this.target, status);
                return;
            default:
                TtsInitKt.ttsInitDone(this.target, status);
                return;
        }
    }
    public final CompletableDeferred<Boolean> target;
}
