/*
 * Choice callback that stores keys[item] as "sound_channel", reapplies sound output through the
 * activity, and only then redraws it with show().
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core

class SoundChannelChoice(
    private val keys: List<String>,
    private val activity: MainActivity
) : (Int) -> Unit {
    override fun invoke(item: Int) {
        Core.set("sound_channel", keys[item])
        activity.applySounds()
        activity.show()
    }
}
