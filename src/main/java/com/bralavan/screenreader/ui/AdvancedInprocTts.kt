/*
 * Stores the inproc_tts flag, then has the running service's speech apply it when both exist.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

object AdvancedInprocTts : (Boolean) -> Unit {
    override operator fun invoke(p: Boolean) { Core.setFlag("inproc_tts", p); ReaderService.instance?.speech?.applyInproc() }
}
