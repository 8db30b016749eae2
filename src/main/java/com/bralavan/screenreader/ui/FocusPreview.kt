package com.bralavan.screenreader.ui

import android.os.SystemClock
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Focus-preview protocol: plays an item a delay after focus lands on it, collapses quick
 * re-focuses of the same item, and drops a pending play once focus has moved on. Playback
 * and scheduling are injected.
 *
 * @param player what actually starts/stops playback.
 * @param scheduler delayed-run adapter, separate from [player].
 * @param delayMs milliseconds to wait after focus lands on an item before playing. `<= 0`
 *   plays instantly. Read at each [focused] call.
 */
internal class FocusPreview<T>(
    private val player: Player<T>,
    private val scheduler: Scheduler,
    private val delayMs: () -> Long = { DEFAULT_DELAY_MS },
) {
    /** Uses a fixed delay of [fixedMs] milliseconds. */
    constructor(player: Player<T>, scheduler: Scheduler, fixedMs: Long) :
        this(player, scheduler, { fixedMs })

    /** Starts / stops the audio the scheduler waits to fire. */
    interface Player<T> {
        /** Plays [item]. */
        fun play(item: T)
        /** Stops playback. */
        fun stop()
    }

    /** Delayed-run adapter. */
    interface Scheduler {
        /** Run [runnable] after [delayMs] milliseconds. */
        fun schedule(runnable: Runnable, delayMs: Long)
        /** Cancel a previously [schedule]d [runnable]. */
        fun cancel(runnable: Runnable)
    }

    /** The item currently focused, or null when nothing is. */
    var current: T? = null
        private set

    /** Clock value of the last preview start, driving [REPEAT_MS]. Seeded far in the past so the very first [focused] always passes the repeat guard. */
    private var playedAt: Long = Long.MIN_VALUE / 2
    // Non-null only while a delayed play is scheduled and has not yet run.
    private var pending: Runnable? = null

    /**
     * Master gate. When false [focused] does nothing — caller should also [stop] so any audio
     * still from before the switch is cut.
     */
    var enabled: Boolean = true

    /** Monotonic millisecond clock used by the repeat guard; replaceable. */
    var clock: () -> Long = { SystemClock.uptimeMillis() }

    /**
     * Called as focus LANDS on [item]. The resulting [Player.play] fires after [delayMs].
     * Guarded against redundant re-fires of the same item: while its play is pending, or
     * within [REPEAT_MS] of its start, and gated on [enabled].
     */
    fun focused(item: T) {
        if (!enabled) return
        // Seeding playedAt with Long.MIN_VALUE / 2 keeps now - playedAt from overflowing.
        val now = clock()
        // Only the same item re-focusing is guarded; a different item always starts over.
        if (item == current && (pending != null || now - playedAt < REPEAT_MS)) return
        // The previous item's pending play and audio end before the switch, so two previews never
        // overlap.
        cancelPending()
        player.stop()
        current = item
        // This records when the preview was scheduled, not when it played. With the default 450 ms
        // delay, the pending check is what guards repeats during the wait.
        playedAt = now
        // Plays only if focus is still on the same item when the delay ends.
        val runnable = ResultTask(this, 2, item)
        val delay = delayMs()
        // When the play is immediate, pending stays null, so only REPEAT_MS guards repeats.
        if (delay <= 0L) player.play(item) else { pending = runnable; scheduler.schedule(runnable, delay) }
    }

    /** Called as focus LEAVES [item]; stops everything if [item] is the current focus. */
    fun cleared(item: T) {
        // A late leave event for an item that focus has already left must not stop the new item's
        // preview.
        if (item != current) return
        stop()
    }

    /** Cancels any pending play, stops the player and clears [current]. */
    fun stop() {
        cancelPending()
        player.stop()
        current = null
    }

    private fun cancelPending() {
        pending?.let(scheduler::cancel)
        pending = null
    }

    /** Maps an accessibility event of the given [type] on [item]'s view to [focused] or [cleared]. */
    internal fun onEvent(type: Int, item: T?) {
        // Events for views with no item are ignored.
        if (item == null) return
        when (type) {
            AccessibilityEvent.TYPE_VIEW_SELECTED,
            AccessibilityEvent.TYPE_VIEW_FOCUSED,
            AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> focused(item)
            // All other event types are ignored.
            AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED -> cleared(item)
        }
    }

    /**
     * Routes [v]'s accessibility events and keyboard focus changes for the item returned by
     * [item] into [focused] / [cleared]. When [code] is given, its value is put into the
     * node's extras.
     */
    fun attach(v: View, code: (() -> Int?)? = null, item: () -> T?) {
        v.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // code() is read each time node info is built, so the extra tracks the current
                // value.
                if (code != null) info.extras.putInt("com.bralavan.screenreader.snd", code() ?: -1)
            }

            override fun sendAccessibilityEvent(host: View, type: Int) {
                // The event is routed before super, so the preview sees every event the view
                // sends.
                item()?.let { onEvent(type, it) }
                super.sendAccessibilityEvent(host, type)
            }

            override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
                item()?.let { onEvent(event.eventType, it) }
                super.sendAccessibilityEventUnchecked(host, event)
            }
        }
        // Keyboard focus has no node event; the listener routes it to the same protocol.
        v.setOnFocusChangeListener { _, hasFocus ->
            item()?.let { if (hasFocus) focused(it) else cleared(it) }
        }
    }

    companion object {
        /** Re-fires of the same item closer than this collapse into one. */
        const val REPEAT_MS = 300L

        const val MAX_PREVIEW_MS = 6_000L

        const val TAIL_MS = 400L

        /** Default delay before playing after focus lands on an item. */
        const val DEFAULT_DELAY_MS = 450L

        /** A delayed play's end: plays [item] if focus is still on it. */
        @JvmStatic
        fun <T> deliverResult(preview: FocusPreview<T>, item: T) {
            // Cleared first, so once the play has fired, only REPEAT_MS guards a re-focus.
            preview.pending = null
            // The play is skipped if focus was cleared or moved to another item before the delay
            // ended.
            if (preview.current == item) preview.player.play(item)
        }
    }
}
