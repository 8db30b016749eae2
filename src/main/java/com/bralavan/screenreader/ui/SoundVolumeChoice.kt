/*
 * Stores the chosen volume for kind k as item times ten, so item 7 writes "70" under "ec_vol_"
 * plus the kind name, then calls soundsChanged(k).
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.Sounds

class SoundVolumeChoice(
    private val k: Int,
    private val activity: MainActivity
) : (Int) -> Unit {
    override fun invoke(item: Int) {
        Core.set("ec_vol_" + Sounds.KINDS[k], (item * 10).toString())
        activity.soundsChanged(k)
    }
}
