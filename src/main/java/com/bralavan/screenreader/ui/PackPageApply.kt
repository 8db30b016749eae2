/*
 * Applies a user sound pack by saving the key UserPacks builds from its id as the sound_pack
 * setting. It then reloads sounds in one of two places: through the running service's sound
 * handler, or through the activity's own reload when there is no service. The page is redrawn in
 * both cases.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService
import com.bralavan.screenreader.service.UserPacks

class PackPageApply(
    private val id: String,
    private val activity: MainActivity,
) : () -> Unit {

    override fun invoke() {
        Core.set("sound_pack", UserPacks.key(id))

        // The elvis branch runs only when instance is null, because post returns a non-null
        // Boolean that let passes through.
        ReaderService.instance?.let { svc ->
            svc.soundH.post(ServiceActionTask(svc, 3))
        } ?: activity.soundsReload()
        activity.show()
    }

    companion object {
        fun applyAndPlay(svc: ReaderService) {
            svc.sounds.apply()
            svc.sounds.play(0, true)
        }
    }
}
