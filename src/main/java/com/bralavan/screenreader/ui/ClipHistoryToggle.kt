package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.CurtainAndClipboard
import com.bralavan.screenreader.service.ReaderService

// Persists the clip_history flag, then applies it on the running service.
internal object ClipHistoryToggle : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        Core.setFlag("clip_history", on)
        // The flag is saved first, so the service reads the new value when the posted apply runs.
        ReaderService.instance?.let { svc -> svc.main.post(ServiceActionTask(svc, 5)) }
    }
    fun applyClip(svc: ReaderService) = CurtainAndClipboard.applyClip(svc)
}
