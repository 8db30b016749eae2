package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

// Persists the vol_keys flag, then refreshes the key filter on the running service.
internal object KeyFilterToggle : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        Core.setFlag("vol_keys", on)
        // The flag is saved even when no service is running; the refresh runs on the service's
        // main handler.
        ReaderService.instance?.let { svc -> svc.main.post(ServiceActionTask(svc, 4)) }
    }
    fun applyKeyFilter(svc: ReaderService) = svc.refreshKeyFilter()
}
