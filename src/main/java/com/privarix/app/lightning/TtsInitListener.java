package com.privarix.app.lightning;

import android.speech.tts.TextToSpeech;

import z2.n_2;

/**
 * Routes the TTS init status to one of four handlers by kind. The target is stored as n_2 and cast
 * back to z2.o_2, so it must really be an o_2.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final int kind;

    public TtsInitListener(z2.o_2 target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.speech.tts.TextToSpeech.OnInitListener
    public final void onInit(int status) {
        switch (this.kind) {
            case 0:
                LightningVoice$phone$2.onInit((z2.o_2) this.target, status);
                return;
            case 1:
                LightningVoice$speakCastQueued$ok$1.onInit((z2.o_2) this.target, status);
                return;
            case 2:
                LightningVoice$warmPhone$2.onInit((z2.o_2) this.target, status);
                return;
            default:
                LtPhoneTts$with$2.onInit((z2.o_2) this.target, status);
                return;
        }
    }
    public final n_2 target;
}
