package com.privarix.app.lightning

/** A chat engine: one question in, one answer out. */
interface LtChat {
    suspend fun answer(text: String, withHistory: Boolean, modelId: String): LtAnswer

    /** Last model the engine used. */
    val lastModel: String

    /** Drops the whole conversation. */
    fun clear()
}
