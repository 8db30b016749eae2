/*
 * Handles picking a built-in sound pack. It stores the pack's name from Sounds.PACKS and then
 * refreshes the page. When the reader service is running, action 2 is posted to the service's
 * sound handler. Otherwise the activity's own Sounds, if it has one, is handed to the background
 * executor. applyAndPlayLater applies the change at once and delays the play by 150 ms on the main
 * handler.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService
import com.bralavan.screenreader.service.Sounds

class PackDialogSelect(
    private val activity: MainActivity,
) : (Int) -> Unit {

    override fun invoke(pick: Int) {
        // pick indexes Sounds.PACKS and must be within its bounds.
        Core.set("sound_pack", Sounds.PACKS[pick])

        val svc = ReaderService.instance
        if (svc != null) {
            svc.soundH.post(ServiceActionTask(svc, 2))
        } else {
            // When the activity has no Sounds yet, nothing is queued and only the saved setting
            // changes.
            activity.sounds?.let { activity.background.execute(ResultTask(it, 0, activity)) }
        }
        activity.show()
    }

    companion object {
        fun applyAndPlay(svc: ReaderService) {
            svc.sounds.apply()
            svc.sounds.play(0, true)
        }

        fun applyAndPlayLater(
            snd: Sounds,
            activity: MainActivity,
        ) {
            snd.apply()
            // Applying happens on the calling thread, while the play is posted 150 ms later to the
            // activity's main handler.
            activity.main.postDelayed(SoundsTask(snd, 0), 150L)
        }

        fun playSound(snd: Sounds) {
            snd.play(0, true)
        }
    }
}
