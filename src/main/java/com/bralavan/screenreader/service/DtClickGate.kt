package com.bralavan.screenreader.service

/**
 * One-finger double-tap click gate.
 *
 * Decides what to do with a click around a double tap: hold it until the double tap ends,
 * play it now, cancel it, or cut it.
 */
class DtClickGate(val holdMs: Long = 90) {
  enum class Act { NONE, WAIT, PLAY_NOW, CANCEL, CUT }

  private var seen = 0       // 0 none, 1 click outside a double tap, 2 click inside a double tap
  private var endAt = -1L    // end of the last double tap
  private var earlyAt = -1L  // when a click was last played early
  var pending = false
    private set

  fun touchStart() { seen = 0 }

  /**
   * Handles a click.
   * @param inDt  whether the click belongs to a double tap
   * @return [Act.PLAY_NOW] to play a held click now, [Act.CANCEL] to drop it,
   *         [Act.CUT] for a double-tap click right after an early click, [Act.NONE] otherwise.
   */
  fun click(inDt: Boolean, now: Long): Act = when {
    // A held click is decided by the next click: a double-tap click cancels it, any other plays it
    // now.
    pending -> {
      pending = false
      if (inDt) Act.CANCEL else { earlyAt = now; Act.PLAY_NOW }
    }
    // A double-tap click arriving under holdMs after a double tap whose outside click was played
    // early is cut.
    inDt && earlyAt >= 0 && endAt >= 0 && now - endAt < holdMs -> {
      earlyAt = -1; endAt = -1; Act.CUT
    }
    else -> {
      // seen keeps the strongest kind of click since touch start; a double-tap click (2) overrides
      // an outside one (1).
      seen = if (inDt) 2 else maxOf(seen, 1)
      Act.NONE
    }
  }

  /** Called when a double tap ends at [now]. */
  fun doubleTapEnd(now: Long): Act {
    endAt = now
    // Clears a stale early-play time before a new one may be set below.
    earlyAt = -1
    return when (seen) {
      1 -> { seen = 0; earlyAt = now; Act.PLAY_NOW }  // click outside a double tap already seen
      2 -> { seen = 0; Act.NONE }                     // double-tap click already seen
      else -> { pending = true; Act.WAIT }            // no click yet: wait for it
    }
  }

  fun cancel() {
    pending = false
    endAt = -1; earlyAt = -1
    seen = 0
  }

  fun fired() {
    pending = false
    endAt = -1; earlyAt = -1
  }
}
