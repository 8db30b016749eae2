/*
 * Handles a pick in one sound kind's option dialog; k indexes Sounds.KINDS, and every key written
 * ends with that kind's name. Rows run in order: default, silent, one row per tone, import,
 * volume, then reset. With 3 tones, item 4 stores "tone:" plus tones[2], item 5 opens import, item
 * 6 the volume menu, and item 7 or higher resets the kind. Every branch that changes stored values
 * calls soundsChanged(k) afterwards.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.Sounds

class SoundDialogChoice(
    private val k: Int,
    private val activity: MainActivity,
    private val tones: List<Int>,
    private val name: String,
    private val vol: Int
) : (Int) -> Unit {
    override fun invoke(item: Int) {
        // Row 0 writes an empty source for this kind, and row 1 writes "silent".
        if (item == 0) {
            Core.set("ec_src_" + Sounds.KINDS[k], "")
            activity.soundsChanged(k)
        } else if (item == 1) {
            Core.set("ec_src_" + Sounds.KINDS[k], "silent")
            activity.soundsChanged(k)
        } else if (item < tones.size + 2) {
            Core.set("ec_src_" + Sounds.KINDS[k],
                "tone:" + tones[item - 2])
            activity.soundsChanged(k)
        } else if (item == tones.size + 2) {
            // The kind goes into importFor before the import screen opens.
            activity.importFor = k
            activity.go("import_sounds")
        } else if (item == tones.size + 3) {
            // The title is filled with name and vol, and the 11 entries run from 0% to 100% in
            // steps of 10. The picked index goes to SoundVolumeChoice, which stores it times 10.
            activity.ui.choose(
                activity.s(
                    R.string.snd_volume_of,
                    name, vol
                ), (0..10).map { (it * 10).toString() + "%" }
            ) { SoundVolumeChoice(k, activity)(it) }
        } else {
            // Any row past the volume row clears the source, name and volume keys of this kind and
            // confirms with a toast that names the sound.
            for (key in listOf(
                "ec_src_",
                "ec_name_",
                "ec_vol_"
            )) {
                Core.set(key + Sounds.KINDS[k], "")
            }
            activity.soundsChanged(k)
            activity.toast(
                activity.s(
                    R.string.snd_reset_done,
                    name
                )
            )
        }
    }
}
