package com.privarix.app.lightning

// ═════════════════════════════════════════════════════════════════════════════
// LISTEN WINDOW — decides what happens when a speech recognizer session ends
// with an error: restart listening, give up, or fall back.
// Pure logic, no Android dependencies.
// ═════════════════════════════════════════════════════════════════════════════
object LtListenWindow {
  enum class Act { RESTART, GIVE_UP, FALLBACK }

  /** Total duration of one pre-speech window. */
  const val PRE_SPEECH_MS = 8_000L
  const val MAX_INSTANT = 0
  const val FAST_FAIL = -100
  const val INSTANT_FAIL_MS = 250L
  const val END_SILENCE_MS = 2_000L
  const val POSSIBLY_END_MS = 1_600L
  const val NO_SPEECH_MS = 3_000L       // pre-speech wait in legacy mode
  const val MAX_PRESPEECH_RESTARTS = 3  // restart budget of one pre-speech window
  const val MIN_LEFT_MS = 400L          // minimum pre-speech time left that is worth a restart

  /** Switches decideWithBudgets and preSpeechMs to the legacy behaviour. */
  @JvmStatic
  @Volatile
  var legacy: Boolean = false

  /**
   * Legacy decider: gives up unless the window is still open and the code is 9
   * (SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS), which falls back.
   *
   * @param code            SpeechRecognizer ERROR_* code
   * @param gaveUp          this window already resolved some other way
   */
  fun decide(code: Int, @Suppress("UNUSED_PARAMETER") elapsedMs: Long, @Suppress("UNUSED_PARAMETER") budgetMs: Long,
             @Suppress("UNUSED_PARAMETER") instantFails: Int, gaveUp: Boolean): Act {
    // A window that already resolved stays resolved; no later error can restart or fall back.
    if (gaveUp) return Act.GIVE_UP
    if (code == 9) return Act.FALLBACK
    return Act.GIVE_UP
  }

  /**
   * Restarts only on no-speech codes (6 = speech timeout, 7 = no match) while the restart
   * and instant-fail budgets and enough pre-speech time remain; code 9 falls back.
   */
  fun decideWithBudgets(code: Int, elapsedMs: Long, restarts: Int, gaveUp: Boolean, instantFails: Int = 0,
               legacy: Boolean = this.legacy): Act {
    // Legacy mode passes elapsedMs as the budget too; decide ignores both, along with
    // instantFails.
    if (legacy) return decide(code, elapsedMs, elapsedMs, instantFails, gaveUp)
    if (gaveUp) return Act.GIVE_UP
    if (code == 9) return Act.FALLBACK
    // Only no-speech errors (6, 7) are worth a restart; every other error ends the window.
    if (code != 6 && code != 7) return Act.GIVE_UP
    if (restarts >= MAX_PRESPEECH_RESTARTS) return Act.GIVE_UP
    // Two instant failures in one window end it, so a recognizer that keeps failing at once cannot
    // loop.
    if (instantFails >= 2) return Act.GIVE_UP
    // With an 8000 ms window and 400 ms minimum, elapsedMs 7700 leaves 300 ms and gives up.
    if (PRE_SPEECH_MS - elapsedMs < MIN_LEFT_MS) return Act.GIVE_UP
    return Act.RESTART
  }

  /**
   * Legacy windows wait 3000 ms for speech; the current mode waits 8000 ms.
   */
  fun preSpeechMs(legacy: Boolean = this.legacy): Long = if (legacy) NO_SPEECH_MS else PRE_SPEECH_MS

  /**
   * Quiet time still to wait after speech ended at spokenMs; the full quietMs when
   * nothing was spoken yet.
   */
  fun quietDelay(spokenMs: Long, nowMs: Long, quietMs: Long): Long =
    if (spokenMs > 0L) (quietMs - (nowMs - spokenMs)).coerceAtLeast(0L) else quietMs
}
