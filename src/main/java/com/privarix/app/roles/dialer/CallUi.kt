package com.privarix.app.roles.dialer

import android.telecom.Call

/** Which of the live calls the in-call screen and the notification show. */
object CallUi {
    /** Ringing first, then the active one, then one being dialled, then one on hold. */
    private val ORDER = listOf(
        Call.STATE_RINGING, Call.STATE_SIMULATED_RINGING, Call.STATE_ACTIVE,
        Call.STATE_DIALING, Call.STATE_CONNECTING, Call.STATE_PULLING_CALL,
        Call.STATE_SELECT_PHONE_ACCOUNT, Call.STATE_AUDIO_PROCESSING, Call.STATE_HOLDING,
        Call.STATE_NEW, Call.STATE_DISCONNECTING,
    )

    fun isRinging(state: Int): Boolean = state == Call.STATE_RINGING || state == Call.STATE_SIMULATED_RINGING

    /** The call to show, or null when none is left that has not ended. */
    fun <T> pick(calls: List<T>, stateOf: (T) -> Int): T? =
        calls.filter { stateOf(it) != Call.STATE_DISCONNECTED }
            .minByOrNull { ORDER.indexOf(stateOf(it)).let { i -> if (i < 0) ORDER.size else i } }
}
