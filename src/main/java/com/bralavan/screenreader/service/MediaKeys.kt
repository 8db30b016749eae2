package com.bralavan.screenreader.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.Locale

/**
 * Media transport actions: dispatches media key events through AudioManager,
 * or finds and clicks an on-screen control whose label matches the action.
 */
object MediaKeys {

    /** Supported media action kinds. */
    val TYPES = arrayOf(
        "MEDIA_PLAY_PAUSE", "MEDIA_PLAY", "MEDIA_PAUSE", "MEDIA_NEXT",
        "MEDIA_PREV", "MEDIA_FWD10", "MEDIA_BACK10")

    /**
     * Maps a kind from TYPES to its KeyEvent code; any other string gives 0, which send() treats
     * as "cannot dispatch".
     */
    fun keyFor(type: String): Int = when (type) {
        "MEDIA_PLAY_PAUSE" -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        "MEDIA_PLAY"       -> KeyEvent.KEYCODE_MEDIA_PLAY
        "MEDIA_PAUSE"      -> KeyEvent.KEYCODE_MEDIA_PAUSE
        "MEDIA_NEXT"       -> KeyEvent.KEYCODE_MEDIA_NEXT
        "MEDIA_PREV"       -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
        "MEDIA_FWD10"      -> KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
        "MEDIA_BACK10"     -> KeyEvent.KEYCODE_MEDIA_REWIND
        else -> 0
    }

    /** Is something other than speech audibly playing? Inspects the active
     *  playback configurations for media, game or unknown usage, and falls
     *  back to isMusicActive when they can't be read. */
    fun othersPlaying(am: AudioManager): Boolean = try {
        val configs = am.activePlaybackConfigurations
        configs.any { cfg ->
            val a = cfg.audioAttributes
            // Speech-type streams are excluded, so the reader's own spoken output never counts as
            // something else playing.
            a.contentType != AudioAttributes.CONTENT_TYPE_SPEECH &&
                (a.usage == AudioAttributes.USAGE_MEDIA ||
                    a.usage == AudioAttributes.USAGE_GAME ||
                    a.usage == AudioAttributes.USAGE_UNKNOWN)
        }
    } catch (_: Throwable) {
        // Any failure reading the configurations falls back to the coarser isMusicActive check.
        am.isMusicActive
    }

    /** Dispatch the media key (down and up) through AudioManager. For the
     *  play/pause kinds, verify by watching the playing state change; other
     *  kinds return whether something was playing before the key was sent.
     *  Returns false if the key could not be dispatched. */
    fun send(svc: Context, type: String): Boolean {
        val keyCode = keyFor(type)
        // An unknown type is rejected before any audio service lookup or key dispatch.
        if (keyCode == 0) return false
        val am = svc.getSystemService(AudioManager::class.java)!!
        // The playing state is captured before dispatch so the poll below can detect a change
        // caused by this key.
        val before = othersPlaying(am)
        val t = SystemClock.uptimeMillis()
        try {
            // Down and up share one timestamp, so the pair reads as a single instantaneous press.
            am.dispatchMediaKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0))
            am.dispatchMediaKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0))
        } catch (_: Throwable) { return false }
        // For seek, next and previous the result only reports whether something was playing
        // beforehand, not whether the key took effect.
        if (type != "MEDIA_PLAY_PAUSE" && type != "MEDIA_PLAY" && type != "MEDIA_PAUSE") {
            // Seek/next/prev can't be verified through the playing state.
            return before
        }
        // Poll up to ~640ms for a change in the playing state.
        for (i in 0 until 8) {
            // An interrupted sleep is swallowed and polling simply continues; 8 polls of 80ms give
            // about 640ms in total.
            try { Thread.sleep(80) } catch (_: Throwable) {}
            val now = othersPlaying(am)
            if (now != before) return true   // observable, verifiable effect
        }
        // Play while already playing, or pause while already idle, ends in
        // the same state legitimately.
        return (type == "MEDIA_PLAY" && before) || (type == "MEDIA_PAUSE" && !before)
    }

    /** Click the first on-screen control matching [type], searching the roots
     *  of all windows, or the active window when none are available. */
    fun tap(svc: AccessibilityService, type: String): Boolean {
        var roots: List<AccessibilityNodeInfo> = try {
            // Windows without a root are dropped; if the window list cannot be read, the active
            // window is used instead.
            svc.windows.mapNotNull { it.root }
        } catch (_: Throwable) { emptyList() }
        if (roots.isEmpty()) {
            val active = try { svc.rootInActiveWindow } catch (_: Throwable) { null }
            roots = listOfNotNull(active)
        }
        for (root in roots) {
            val target = find(root, type, 0) ?: continue
            // Only the first root with a match is clicked; its click result is returned without
            // searching other roots.
            return try { target.performAction(AccessibilityNodeInfo.ACTION_CLICK) } catch (_: Throwable) { false }
        }
        return false
    }

    /**
     * Shared across calls and reset at depth 0, so concurrent searches would corrupt each other's
     * counts.
     */
    private var visited = 0
    private const val MAX_NODES = 3000
    private const val MAX_DEPTH = 40

    /** Depth-first search for a visible, clickable node whose label matches
     *  [type], bounded by [MAX_NODES] visits and [MAX_DEPTH]. */
    private fun find(n: AccessibilityNodeInfo, type: String, depth: Int): AccessibilityNodeInfo? {
        // Each top-level call starts a fresh node budget.
        if (depth == 0) visited = 0
        // Once the budget is exceeded every remaining branch returns null, so a search stops after
        // MAX_NODES visits.
        if (++visited > MAX_NODES || depth > MAX_DEPTH) return null
        // contentDescription takes precedence over text; a node with neither gets an empty label,
        // which never matches.
        val label = n.contentDescription?.toString() ?: n.text?.toString().orEmpty()
        // A node counts as clickable if it is flagged so or lists ACTION_CLICK among its actions.
        if (n.isVisibleToUser && (n.isClickable || n.actionList.any { it.id == AccessibilityNodeInfo.ACTION_CLICK }) && matches(type, label)) return n
        for (i in 0 until n.childCount) {
            val c = Walker.child(n, i) ?: continue
            val r = find(c, type, depth + 1)
            if (r != null) return r
        }
        return null
    }

    fun matches(type: String, label: String): Boolean {
        val l = label.trim().lowercase(Locale.ROOT)
        // Empty labels, and labels over 40 characters that are likely prose rather than a button,
        // are rejected.
        if (l.isEmpty() || l.length > 40) return false
        // Labels are lowercased with the ROOT locale so matching does not depend on the device
        // language.
        return words(type).any { l.startsWith(it) || l == it }
    }

    /** Label words, in English and Arabic, that identify the control for [type]. */
    fun words(type: String): List<String> = when (type) {
        "MEDIA_PREV" -> listOf("previous", "السابق", "الفيديو السابق")
        "MEDIA_BACK10" -> listOf("rewind 10", "seek back", "10 seconds back", "back 10", "ترجيع", "إرجاع", "إلى الخلف")
        "MEDIA_PLAY_PAUSE" -> listOf("play", "pause", "تشغيل", "إيقاف مؤقت", "ايقاف مؤقت", "إيقاف")
        "MEDIA_PAUSE" -> listOf("pause", "إيقاف مؤقت", "ايقاف مؤقت", "إيقاف")
        "MEDIA_PLAY" -> listOf("play", "تشغيل")
        "MEDIA_FWD10" -> listOf("forward 10", "seek forward", "10 seconds forward", "تقديم", "إلى الأمام")
        "MEDIA_NEXT" -> listOf("next", "التالي", "الفيديو التالي")
        else -> emptyList()
    }
}
