/*
 * Boolean callback for the story effects switch; storyFxOn and storyFx in settings both receive
 * the argument, the state before the store.
 */
package com.privarix.app.lightning

import androidx.compose.runtime.MutableState

// Settings tab: story effects switch. Snapshot-state write then persist.
internal class StoryFxChange(
    private val settings: LightningSettings,
    private val storyFxOn: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * UI state flips first; the store then keeps the flag for later sessions.
     */
    override fun invoke(on: Boolean) {
        storyFxOn.value = on
        settings.storyFx = on
    }
}
