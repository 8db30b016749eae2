package com.privarix.app.lightning;

import android.content.Context;

import com.privarix.app.roles.assist.AssistLog;

public final class LightningDispatchRunnable implements Runnable {
    public final int kind;

    /**
     * Field names do not match their contents. For kind 2, context holds an AssistLog and gen
     * holds the activity, so the casts in run() depend on this argument order.
     */
    public LightningDispatchRunnable(Object obj, int kind, Object obj2) {
        this.kind = kind;
        this.context = obj;
        this.gen = obj2;
    }

    /**
     * Fixes kind to 1 and stores the String in gen and the Android player in context, the layout
     * that case 1 expects.
     */
    public LightningDispatchRunnable(String str, LtRealSounds.Android android) {
        this.kind = 1;
        this.context = android;
        this.gen = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                LightningSettings.playFallbackSound((Context) this.context, (String) this.gen);
                return;
            case 1:
                LtRealSounds.Android.tryCandidates((String) this.gen, (LtRealSounds.Android) this.context);
                return;
            default:
                LightningActivity.runStartAssistVoice((AssistLog) this.context, (LightningActivity) this.gen);
                return;
        }
    }
    public final Object context;
    public final Object gen;
}
