/*
 * Connects Telecom call events to one notification, the in-call screen and a single state
 * listener. Every added call gets the shared callback cb. Each add, remove or state change
 * recomputes the static current call from the live list, redraws the notification under NID and
 * passes a Telecom state to the listener through fire. The companion's controls for answering,
 * rejecting, muting, routing audio and DTMF act on instance and current, so they do nothing until
 * onCreate has stored the service and a call exists. When the last call is removed, the
 * notification is cancelled and CallAgentService.callEnded is called.
 */
package com.privarix.app.roles.dialer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile

import androidx.core.app.NotificationCompat

import com.privarix.app.R
import com.privarix.app.roles.RoleSpeak
import com.privarix.app.roles.call.CallAgentService
import com.privarix.app.roles.call.CallMgmt
import com.privarix.app.roles.call.CallPrefs
import com.privarix.app.roles.contacts.ContactsLookup

/**
 * InCallService for the dialer role: tracks the live calls, keeps the
 * ringing/ongoing notification up to date, opens the in-call screen and
 * reports call-state changes to a registered listener.
 */
class MaxInCallService : InCallService() {

    /**
     * One callback object serves every call, so the call parameter, not current, says which call
     * changed.
     */
    private val cb = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            // When primary() yields null, the previous current is kept rather than cleared.
            current = primary() ?: current
            InCallTrace.add("state ${InCallTrace.name(state)} (${allCalls().size} calls, screen on ${current?.let { InCallTrace.name(stateOf(it)) }})")
            // The notification follows the primary call, which may not be the call whose state
            // just changed.
            current?.let { notifyCall(it) }
            // The listener gets the changed call's state, not current's, so with two calls it can
            // receive a background call's state.
            fire(state)
            // A call with a pending request just went active: hand it to the
            // call agent.
            if (state == Call.STATE_ACTIVE && !CallAgentService.active) {
                // The pending lookup runs only on a change to STATE_ACTIVE while no agent session
                // is running, keyed by the call's handle number.
                val reason = CallMgmt.takePendingFor(numberOf(call))
                if (reason != null) {
                    val who = numberOf(call)
                    // If the contact lookup throws or finds nothing, the raw number is used as the
                    // name.
                    val name = try {
                        ContactsLookup.nameFor(this@MaxInCallService, who)
                    } catch (_: Exception) { null } ?: who
                    // The route goes through the static setSpeaker, which does nothing when
                    // instance is null.
                    setSpeaker(true)
                    CallAgentService.startOutbound(this@MaxInCallService, who, name, reason)
                }
            }
        }
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        // The callback is registered first so that later state changes of this call reach cb.
        call.registerCallback(cb)
        // The added call is used only when primary() returns null.
        current = primary() ?: call
        InCallTrace.add("added ${InCallTrace.name(stateOf(call))} (${allCalls().size} calls)")
        // Re-render the notification every time a call appears.
        current?.let { notifyCall(it) }
        fire(stateOf(call))
        // Only ringing calls are announced, and only while the CallPrefs setting is on. The spoken
        // name comes from whoOf.
        if (stateOf(call) == Call.STATE_RINGING && CallPrefs.announceOn(this))
            RoleSpeak.speak(this, getString(R.string.fmd_call_incoming_say, whoOf(numberOf(call))))
        // The in-call screen is started for every added call, whatever its state. A failed start
        // is ignored.
        try { startActivity(InCallActivity.intent(this)) } catch (_: Exception) {}
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        try { call.unregisterCallback(cb) } catch (_: Exception) {}
        // The removed call is left out by identity before the next current is picked. The result
        // is null when no other call remains.
        current = CallUi.pick(calls.filter { it !== call }) { stateOf(it) }
        InCallTrace.add("removed (${calls.count { it !== call }} left)")
        // STATE_DISCONNECTED is sent only when no call remains; otherwise the remaining call's
        // state is sent.
        fire(current?.let { stateOf(it) } ?: Call.STATE_DISCONNECTED)
        val remaining = current
        // No calls left: end the call agent's session.
        if (remaining == null) CallAgentService.callEnded()
        // Refresh the ongoing/ringing notification (to the remaining
        // call, or cancel it when everything has ended).
        if (remaining != null) {
            notifyCall(remaining)
        } else {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(NID)
        }
    }

    // Live call-state wiring for the in-call screen: a registered listener
    // receives the current call's Telecom state.
    companion object {
        /**
         * Ringing and ongoing notifications share this id, so each notify replaces the last one
         * and a single cancel clears it.
         */
        const val NID = 6060
        private const val CH_RING = "fmd_call_ring60"
        private const val CH_ONGOING = "fmd_call_on60"

        // Live instance (set in onCreate, nulled in onDestroy).
        @Volatile var instance: MaxInCallService? = null

        /**
         * Only one listener is held at a time. listen replaces any earlier owner and its callback.
         */
        @Volatile var listener: ((Int) -> Unit)? = null
            private set
        @Volatile private var listenerOwner: Any? = null

        /**
         * Written by the service callbacks and read by the static controls from any thread, hence
         * volatile.
         */
        @Volatile var current: Call? = null

        /**
         * From API 31 the state is read from details; earlier versions use Call.state.
         */
        fun stateOf(c: Call): Int = if (Build.VERSION.SDK_INT >= 31) c.details.state else c.state

        /** Handle number of a call, or an empty string. */
        fun numberOf(c: Call): String =
            try { c.details?.handle?.schemeSpecificPart ?: "" } catch (_: Exception) { "" }

        /** All live calls; falls back to the current call. */
        fun allCalls(): List<Call> = try {
            // toList takes a snapshot. If instance is null or reading fails, the result falls back
            // to current, or to an empty list.
            instance?.calls?.toList()
        } catch (_: Exception) { null } ?: listOfNotNull(current)

        /** Put a call on hold. */
        fun hold(c: Call) { try { c.hold() } catch (_: Exception) {} }
        /** Resume a held call. */
        fun unhold(c: Call) { try { c.unhold() } catch (_: Exception) {} }
        /**
         * Ownership is checked by identity. Example: screen A listens, then B listens, then A
         * calls unlisten; B keeps receiving because it is now the owner.
         */
        fun listen(owner: Any, l: (Int) -> Unit) { listenerOwner = owner; listener = l }
        fun unlisten(owner: Any) { if (listenerOwner === owner) { listener = null; listenerOwner = null } }
        private fun fire(state: Int) {
            // Exceptions thrown by the listener are swallowed so they cannot break Telecom
            // callback handling.
            try { listener?.invoke(state) } catch (_: Exception) {}
        }

        /** Speaker on, or back to the wired headset / earpiece. */
        fun setSpeaker(z: Boolean) {
            try {
                // ROUTE_WIRED_OR_EARPIECE lets the system choose the wired headset if one is
                // present, otherwise the earpiece.
                instance?.setAudioRoute(
                    if (z) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE)
            } catch (_: Exception) {}
        }
        /** Mute / unmute the live call mic. */
        fun setMuted(muted: Boolean) {
            try { instance?.setMuted(muted) } catch (_: Exception) {}
        }
        /** Send a DTMF tone on the current call; stopDtmfTone() ends the
         *  tone at once so each press is a short tap. */
        fun playDtmf(c: Char) {
            try {
                // Both calls use current, so nothing is sent when there is no current call.
                current?.playDtmfTone(c)
                current?.stopDtmfTone()
            } catch (_: Exception) {}
        }
        /** Answer the ringing call, else the current one. */
        fun answer() { try {
            // A ringing call takes priority over current, so answering works while another call is
            // already active.
            val c = ringingCall() ?: current
            c?.answer(VideoProfile.STATE_AUDIO_ONLY)
        } catch (_: Exception) {} }
        /** Reject the ringing call, else the current one. */
        fun reject() { try {
            val c = ringingCall() ?: current
            // Passing false and null rejects the call without sending a text reply.
            c?.reject(false, null)
        } catch (_: Exception) {} }
        /** Disconnect the current call. */
        fun disconnect() { try { current?.disconnect() } catch (_: Exception) {} }
        /**
         * Returns the first ringing call in list order.
         */
        private fun ringingCall(): Call? = allCalls().firstOrNull { CallUi.isRinging(stateOf(it)) }

        /** The primary call, computed on demand from the live calls list. */
        fun primary(): Call? = CallUi.pick(allCalls()) { stateOf(it) }
    }

    private fun notifyCall(call: Call) {
        // Each action gets its own request code (2, 3, 4), so its PendingIntent is kept apart from
        // the others.
        fun act(action: String, code: Int): PendingIntent =
            PendingIntent.getBroadcast(this, code,
                Intent(this, CallActionReceiver::class.java)
                    .setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val state = stateOf(call)
        // A disconnected call removes the notification instead of showing one.
        if (state == Call.STATE_DISCONNECTED) { nm.cancel(NID); return }
        // The channels are created on every render; recreating an existing channel does not change
        // its importance. The ringing channel has no sound.
        nm.createNotificationChannel(NotificationChannel(CH_RING,
            getString(R.string.fmd_call_ch_ring), NotificationManager.IMPORTANCE_HIGH)
            .apply { setSound(null, null) })
        nm.createNotificationChannel(NotificationChannel(CH_ONGOING,
            getString(R.string.fmd_call_ch_ongoing), NotificationManager.IMPORTANCE_LOW))
        val number = numberOf(call)
        val who = whoOf(number)
        // Code 1 is for the plain open intent. The extra-carrying decline intent below uses code
        // 5, because extras are ignored when PendingIntents are matched; with a shared code,
        // FLAG_UPDATE_CURRENT would put the extra onto this intent as well.
        val open = PendingIntent.getActivity(
            this, 1, InCallActivity.intent(this),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val ringing = state == Call.STATE_RINGING
        val channel = if (ringing) CH_RING else CH_ONGOING
        // setOngoing stops the user from swiping the notification away while a call exists.
        val n = NotificationCompat.Builder(this, channel)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(if (ringing)
                getString(R.string.fmd_call_incoming_say, who)
            else getString(R.string.fmd_incall_with, who))
            .setContentText(number)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(open)
        // A ringing call gets maximum priority, a full-screen intent and answer/decline actions.
        // Any other live state gets only an End action.
        if (ringing) {
            n.setPriority(NotificationCompat.PRIORITY_MAX)
                // Tap notification → in-call screen.
                .setFullScreenIntent(open, true)
                // Ring-time answer/decline actions.
                .addAction(0,
                    getString(R.string.fmd_incall_answer_cd),
                    act("com.privarix.app.fmd60.ANSWER", 2))
                .addAction(0,
                    getString(R.string.fmd_incall_decline_cd),
                    act("com.privarix.app.fmd60.DECLINE", 3))
                // One-tap 1010 decline only when enabled; it goes through
                // InCallActivity.
                .also { b ->
                    if (CallMgmt.on(this)) {
                        b.addAction(0,
                            getString(R.string.c1010_decline),
                            PendingIntent.getActivity(this, 5,
                                InCallActivity.intent(this).putExtra(
                                    "fmd_decline1010", true),
                                PendingIntent.FLAG_UPDATE_CURRENT
                                    or PendingIntent.FLAG_IMMUTABLE))
                    }
                }
        } else {
            // End action for an ongoing call.
            n.addAction(0,
                getString(R.string.fmd_incall_end_cd),
                act("com.privarix.app.fmd60.END", 4))
        }
        // A failed notify is swallowed so the call callbacks go on running.
        try { nm.notify(NID, n.build()) } catch (_: Exception) {}
    }

    // Resolve caller name from contacts (best-effort).
    private fun whoOf(number: String): String = try { ContactsLookup.nameFor(this, number) } catch (_: Exception) { null }
        ?: number.ifBlank { getString(R.string.fmd_call_unknown) }

    /**
     * The static controls all read this field. A newer service instance overwrites it.
     */
    override fun onCreate() { super.onCreate(); instance = this }
    override fun onDestroy() {
        // The field is cleared only if it still points to this instance, so a newer instance is
        // not erased.
        if (instance === this) instance = null
        super.onDestroy()
    }
}
