package com.privarix.app.lightning;

public final class LightningVoiceKt {
    private static final String LANG_AR = "ar";
    private static final String LANG_EN = "en";

    /** PCM buffer size in bytes: four bytes per frame, at least minBytes, rounded down to an even count. */
    public static final int pcmBufferBytes(int frames, int minBytes) {
        // A zero or negative frame count falls back to minBytes. Example: frames 100, minBytes 301
        // gives 400; frames 50, minBytes 301 gives 300.
        int max = Math.max(frames > 0 ? frames * 4 : 0, minBytes);
        return max - max % 2;
    }
}
