package com.privarix.app.lightning;

import android.content.Context;

import com.privarix.app.roles.assist.AssistLog;

public final class LightningDispatchRunnable implements Runnable {
    public final int kind;

    /**
     * Per kind, target and arg are: 0, the app Context and the cue to play; 1, the sound player and
     * the URL to prefetch (see the other constructor); 2, the AssistLog and the LightningActivity.
     * The casts in run() depend on this layout.
     */
    public LightningDispatchRunnable(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Fixes kind to 1 and stores the URL in arg and the Android player in target, the layout that
     * case 1 expects.
     */
    public LightningDispatchRunnable(String url, LtRealSounds.Android player) {
        this.kind = 1;
        this.target = player;
        this.arg = url;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LightningSettings.playFallbackSound((Context) this.target, (String) this.arg);
                return;
            case 1:
                LtRealSounds.Android.tryCandidates((String) this.arg, (LtRealSounds.Android) this.target);
                return;
            default:
                LightningActivity.runStartAssistVoice((AssistLog) this.target, (LightningActivity) this.arg);
                return;
        }
    }
    public final Object target;
    public final Object arg;
}
