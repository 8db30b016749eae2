package com.privarix.app.ui.rule

import androidx.compose.runtime.mutableStateOf
import kotlin.reflect.KProperty

/**
 * Vorlese-Nachricht mit vergebener Identität je neuer Nachricht: jede gesetzte
 * Nachricht erhält eine fortlaufende Nummer, sodass auch gleicher Text als neue
 * Nachricht erkennbar ist.
 */
class SpokenMessage {
    private val currentState = mutableStateOf<Pair<String, Int>?>(null)
    var current: Pair<String, Int>?
        get() = currentState.value
        private set(value) { currentState.value = value }

    operator fun getValue(thisRef: Any?, p: KProperty<*>): String? = current?.first

    operator fun setValue(thisRef: Any?, p: KProperty<*>, value: String?) {
        // Each set increments the counter, so setting the same text twice still produces a
        // distinct pair and a new state value; null clears without counting.
        current = value?.let { it to ++n }
    }

    /**
     * Starts at 0, so the first message is numbered 1.
     */
    private var n = 0
}
