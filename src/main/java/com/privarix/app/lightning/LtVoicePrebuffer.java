package com.privarix.app.lightning;

/** Shared constants for buffering the start of voice capture. */
public final class LtVoicePrebuffer {
    public static final int $stable = 0;

    /** Milliseconds of PCM held before the mode toggles. */
    public static final int MS = 200;

    /**
     * Holds constants only; the single instance carries no state.
     */
    public static final LtVoicePrebuffer INSTANCE = new LtVoicePrebuffer();

    private LtVoicePrebuffer() {}
}
