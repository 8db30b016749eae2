package com.privarix.app.lightning

import z0.t_2
import z0.v_2

/**
 * Semantics block that only forwards its receiver to t_2.d.
 */
private object VoiceNoticeCard3 : Function1<v_2, kotlin.Unit> {
  override fun invoke(receiver: v_2) {
    t_2.d(receiver)
  }
}
