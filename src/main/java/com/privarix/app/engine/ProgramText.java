/*
 * Maps an engine status code to a string resource id through a fixed switch. INSTANCE carries no
 * state.
 */
package com.privarix.app.engine;

import com.privarix.app.R;

/** Short, user-facing text for engine status codes. */
public final class ProgramText {
    public static final int $stable = 0;
    public static final ProgramText INSTANCE = new ProgramText();

    private ProgramText() {}

    /**
     * Codes 1 to 7, 9 and 10 each get their own message. Code 8, 0, negatives and any other value
     * fall to plan_err_bad, so every int yields a resource.
     */
    public final int statusRes(int code) {
        switch (code) {
            case 1: return R.string.plan_err_end_if;
            case 2: return R.string.plan_err_end_repeat;
            case 3: return R.string.plan_err_else;
            case 4: return R.string.plan_err_else_after_else;
            case 5: return R.string.plan_err_break;
            case 6: return R.string.plan_err_unclosed_if;
            case 7: return R.string.plan_err_unclosed_repeat;
            case 9: return R.string.plan_err_too_deep;
            case 10: return R.string.plan_err_too_long;
            default: return R.string.plan_err_bad;
        }
    }
}
