package com.privarix.app.roles.dialer

import android.telecom.Call
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/** A short in-memory trace of the in-call service's events, newest last, for diagnosing calls. */
object InCallTrace {
    private const val MAX = 100
    private val lines = ArrayDeque<String>()

    @Synchronized
    fun add(line: String) {
        lines.addLast(SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date()) + " " + line)
        while (lines.size > MAX) lines.removeFirst()
    }

    @Synchronized
    fun all(): List<String> = lines.toList()

    /** A call state's name, e.g. "RINGING" for Call.STATE_RINGING. */
    fun name(state: Int): String = when (state) {
        Call.STATE_NEW -> "NEW"
        Call.STATE_DIALING -> "DIALING"
        Call.STATE_RINGING -> "RINGING"
        Call.STATE_HOLDING -> "HOLDING"
        Call.STATE_ACTIVE -> "ACTIVE"
        Call.STATE_DISCONNECTED -> "DISCONNECTED"
        Call.STATE_SELECT_PHONE_ACCOUNT -> "SELECT_PHONE_ACCOUNT"
        Call.STATE_CONNECTING -> "CONNECTING"
        Call.STATE_DISCONNECTING -> "DISCONNECTING"
        Call.STATE_PULLING_CALL -> "PULLING_CALL"
        Call.STATE_AUDIO_PROCESSING -> "AUDIO_PROCESSING"
        Call.STATE_SIMULATED_RINGING -> "SIMULATED_RINGING"
        else -> "STATE_$state"
    }
}
