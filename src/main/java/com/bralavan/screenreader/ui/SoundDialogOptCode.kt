/*
 * Maps a dialog row index to a preview code through PreviewCode.forOption, passing the kind k, the
 * tone count and silentDef.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.service.PreviewCode

internal class SoundDialogOptCode(
    private val k: Int,
    private val tones: List<Int>,
    private val silentDef: Boolean
) : (Int) -> Int {
    override fun invoke(item: Int) =
        PreviewCode.forOption(k, item, tones.size, silentDef)
}
