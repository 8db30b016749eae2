package com.privarix.app.data.model

/**
 * Broad kind of a rule trigger: a key gesture, a system event, or a toggle.
 */
enum class TriggerKind { GESTURE, EVENT, TOGGLE }
