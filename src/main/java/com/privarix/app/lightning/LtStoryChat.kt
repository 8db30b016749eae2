package com.privarix.app.lightning

/**
 * Storytelling instructions for the chat model: stories are told like an audio drama, with
 * [sfx:NAME] tags placed in the text and set_ambience calls when the place changes.
 */
object LtStoryChat {
    /**
     * Prompt line for the chat system prompt, listing the available ambience scenes.
     */
    fun prompt(scenes: Collection<String>): String =
        "- STORIES: tell it like an audio drama in the user's dialect. Write [sfx:NAME] tags right before the word " +
        "of each sound (mid-sentence, not at the end). Call set_ambience when the place changes " +
        "(plane at takeoff, plane_cabin once inside the plane, sandstorm, blizzard, snowfall, polar, rain, " +
        "thunderstorm, fire, earthquake...). Scenes: ${scenes.joinToString(", ")}. "
}
