package com.privarix.app.ui.rule

/**
 * Ergebnis eines Testlaufs einer Aktion.
 * [skippedConditions] zählt die dabei übersprungenen Bedingungen.
 */
internal data class TestActionResult(
    val ok: Boolean,
    val message: String,
    val skippedConditions: Int,
    /** Index der getesteten Aktion, sonst -1. */
    val actionIndex: Int = -1,
)
