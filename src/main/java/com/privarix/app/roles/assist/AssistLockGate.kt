/*
 * Decides whether a named tool may run while the keyguard is up, answering RUN or NEEDS_UNLOCK,
 * and everything runs when unlocked. Calls, including scheduled calls, run once an unlock was
 * requested this turn. Other sensitive tools and sensitive scheduled actions need an unlock, and
 * any unlisted tool runs. isSafeWhileLocked asks decide with locked forced to true.
 */
package com.privarix.app.roles.assist

/**
 * Lock-screen ASSIST gate - one source of truth for "may this tool run while the
 * phone is locked?".
 */
object AssistLockGate {
    enum class Decision { RUN, NEEDS_UNLOCK }

    /** Scheduling tool; gated by its action while locked. */
    const val SCHEDULE = "schedule_task"

    /** Tool result reported when the gate stops a tool while locked. */
    const val LOCKED_RESULT =
        "The phone is locked. The app already told the user to unlock it first and nothing was done. Say nothing more than one very short sentence."

    /** Phone call tool: runs while locked only once an unlock was requested. */
    const val CALL = "call_contact"

    /** Device tools that must not run or reveal private data while locked. */
    val SENSITIVE = setOf(
        "open_app", "send_sms", "play_youtube_video", "uninstall_app", "run_rule",
        "ui_tap", "ui_type", "ui_scroll", "read_notifications",
        "set_a11y_service", "set_a11y_feature", "set_screen_reader",
        "set_mobile_data", "set_hotspot", "set_airplane", "set_location",
        "set_nfc", "open_wallet", "show_wallet_card",
        "read_sms", "list_sms",
    )

    /**
     * Scheduled-task ACTION values that need an unlock while locked.
     * Matching is case-insensitive.
     */
    val SENSITIVE_SCHEDULED = setOf(
        "call", "open_app", "open", "run_rule", "rule", "read_messages", "read", "play",
    )

    /** Examples of tools that are safe while locked. */
    val SAFE_EXAMPLES = setOf(
        "get_time_date", "schedule_task", "cancel_task", "list_tasks", "media_play", "media_pause",
        "media_next", "media_prev", "set_volume", "get_battery",
        "get_volume", "device_status",
    )

    /**
     * @param locked   keyguard up
     * @param unlockRequested an unlock was already requested in this turn
     */
    fun decide(
        tool: String,
        action: String?,
        locked: Boolean,
        unlockRequested: Boolean,
    ): Decision = when {
        !locked -> Decision.RUN
        // CALL is checked on its own because it is not in SENSITIVE.
        tool == CALL -> if (unlockRequested) Decision.RUN else Decision.NEEDS_UNLOCK
        tool == SCHEDULE -> {
            // A sensitive scheduled action needs an unlock; a scheduled call
            // runs once the unlock was requested, any other action runs.
            val act = action.orEmpty().lowercase()
            // Example: action "CALL" lowercases to "call" and runs if an unlock was requested,
            // otherwise it is in SENSITIVE_SCHEDULED and needs an unlock. A null action becomes
            // "", which is not in the set, so it runs.
            if (act == "call" && unlockRequested) Decision.RUN
            else if (act !in SENSITIVE_SCHEDULED) Decision.RUN
            else Decision.NEEDS_UNLOCK
        }
        // Any tool in neither CALL, SCHEDULE nor SENSITIVE falls through to RUN.
        tool in SENSITIVE -> Decision.NEEDS_UNLOCK
        else -> Decision.RUN
    }

    /** True iff [tool] is allowed while locked. */
    fun isSafeWhileLocked(tool: String, action: String? = null, unlockRequested: Boolean = false): Boolean =
        decide(tool, action, locked = true, unlockRequested = unlockRequested) == Decision.RUN
}
