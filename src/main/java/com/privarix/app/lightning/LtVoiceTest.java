/*
 * Holds three values in volatile static fields, read and written through the singleton's
 * accessors, so a write on one thread is seen by reads on other threads.
 */
package com.privarix.app.lightning;

/** Test-only hooks: fed PCM, a fake recognised phrase and a speech duration. */
public final class LtVoiceTest {
    /**
     * Each OR with 8 leaves 8, so the constant equals 8.
     */
    public static final int $stable = ((((8 | 8) | 8) | 8) | 8);
    public static final LtVoiceTest INSTANCE = new LtVoiceTest();
    /**
     * feedPcm and fakeHeard read as null, and speechMs reads as 0, until a setter runs.
     */
    private static volatile byte[] feedPcm;
    private static volatile String fakeHeard;
    private static volatile long speechMs;

    private LtVoiceTest() {
    }

    public final byte[] getFeedPcm() {
        return LtVoiceTest.feedPcm;
    }

    public final void setFeedPcm(byte[] value) {
        LtVoiceTest.feedPcm = value;
    }

    public final String getFakeHeard() {
        return LtVoiceTest.fakeHeard;
    }

    public final void setFakeHeard(String value) {
        LtVoiceTest.fakeHeard = value;
    }

    public final long getSpeechMs() {
        return LtVoiceTest.speechMs;
    }

    public final void setSpeechMs(long value) {
        LtVoiceTest.speechMs = value;
    }
}
