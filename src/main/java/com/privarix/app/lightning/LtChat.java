package com.privarix.app.lightning;

/** A chat engine: one question in, one answer out. */
public interface LtChat {
    /**
     * Suspending-style call; the final argument is the continuation that receives the answer.
     */
    Object answer(String text, boolean withHistory, String modelId, kotlin.coroutines.Continuation<? super LtAnswer> continuation);

    /** Last model the engine used. */
    String getLastModel();

    /** Drops the whole conversation. */
    void clear();
}
