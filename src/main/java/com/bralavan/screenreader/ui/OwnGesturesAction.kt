package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService

/** Flip "let apps keep their own gestures": persists the flag, has the running
 * service apply it on its main thread, then re-renders. */
internal class OwnGesturesAction(
    private val activity: MainActivity,
    private val on: Boolean,
) : Function0<Unit> {

    override fun invoke() {
        // on is the current state, so the stored flag is its opposite.
        Core.setFlag("own_gestures", !on)
        // apply on the service's main thread so the flip takes effect live
        ReaderService.instance?.let { svc -> svc.main.post(ServiceActionTask(svc, 0)) }
        // rebuild may be null, in which case nothing is re-rendered.
        activity.rebuild?.invoke()
    }
}
