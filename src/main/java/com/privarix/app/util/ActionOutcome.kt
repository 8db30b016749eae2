package com.privarix.app.util

/**
 * Result of running one action: whether it succeeded, the message for the user, and any
 * [outputs] (variable name to value) the action hands back to the run.
 */
data class ActionOutcome(
    val ok: Boolean,
    val message: String,
    val outputs: Map<String, String> = emptyMap(),
)
