/*
 * Stores the name of the picked AudioChannel.PICKABLE entry as "speech_channel", reapplies both
 * speech and sound output, shows a toast, and then redraws.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.AudioChannel

class SpeechChannelChoice(
    private val activity: MainActivity
) : (Int) -> Unit {
    override fun invoke(item: Int) {
        Core.set("speech_channel",
            AudioChannel.PICKABLE[item].name)
        activity.applySpeech()
        activity.applySounds()   // выбор канала = "куда выводить" всё
        // The toast fills ch_changed with the localized label of the same PICKABLE entry that was
        // stored.
        activity.toast(
            activity.s(
                R.string.ch_changed,
                activity.s(AudioChannel.PICKABLE[item].labelRes)
            )
        )
        activity.show()
    }
}
