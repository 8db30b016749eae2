/*
 * Singleton holding fixed timings and small predicates for assistant start-up checks.
 */
package com.privarix.app.roles.assist;

import kotlin.text.StringsKt;

public final class AssistBoot {
    public static final int $stable = 0;
    public static final long CUE_MS = 500;
    public static final long FOCUS_MS = 500;
    public static final AssistBoot INSTANCE = new AssistBoot();

    private AssistBoot() {
    }

    public final boolean shouldIgnoreRestart(String str) {
        // Null input, or input for which isBlank returns true, is ignored.
        return str == null || StringsKt.isBlank(str);
    }

    /**
     * The timeout counts from FOCUS_MS inclusive, so 499 gives false and 500 gives true.
     */
    public final boolean focusTimedOut(long j) {
        return j >= FOCUS_MS;
    }

    /**
     * Returns true whatever the state.
     */
    public final boolean usesGesturePath() {
        return true;
    }
}
