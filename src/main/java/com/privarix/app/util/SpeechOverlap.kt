package com.privarix.app.util

import com.privarix.app.data.model.ActionType

/**
 * Decides whether a trigger should show the "Started …" toast or stay silent.
 *
 * Toasting is skipped when any of the trigger's actions will speak, so the
 * toast does not overlap spoken output.
 */
object SpeechOverlap {

    /** Action types that produce audible output. */
    val SPEAKING: Set<ActionType> = setOf(
        ActionType.SOUND_TTS,
        ActionType.SR_SPEAK,
        ActionType.NOTIF_READ,
        ActionType.SOUND_PLAY,
        ActionType.START_VOICE,
        ActionType.LIGHTNING_TALK,
        ActionType.VOICE_CHAT_TOGGLE
    )

    /** True if any of the trigger's actions will speak. */
    fun speaks(types: Iterable<ActionType>): Boolean = types.any { it in SPEAKING }

    /** True when the "Started …" toast may be shown — i.e. nothing speaks. */
    fun startToast(types: Iterable<ActionType>): Boolean = !speaks(types)
}
