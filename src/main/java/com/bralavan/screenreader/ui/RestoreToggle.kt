/*
 * Persists the a11y_restore flag and posts service action 6 only when switching it on.
 * scheduleRestore starts RestoreGuard retries tagged "settings".
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService
import com.bralavan.screenreader.service.RestoreGuard

internal object RestoreToggle : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        Core.setFlag("a11y_restore", on)
        if (on) ReaderService.instance?.let { svc -> svc.main.post(ServiceActionTask(svc, 6)) }
    }
    fun scheduleRestore(svc: ReaderService) = RestoreGuard.scheduleRetries(svc, "settings")
}
