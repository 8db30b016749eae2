/*
 * Switches practice mode from the settings page. A PRACTICE_TOGGLE event is sent to Core only when
 * the requested state differs from the stored flag, because the event carries no target state. The
 * page is refreshed 200 ms later through MainPageTask action 2.
 */
package com.bralavan.screenreader.ui

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.ReaderService
import org.json.JSONObject

class PracticeToggle(
    private val activity: MainActivity,
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        if (enabled != Core.flag("practice_mode")) {
            val e = JSONObject().put("type", "PRACTICE_TOGGLE").toString()

            Core.run(e, false)
        }

        // The flag is written directly here only when no reader service is running.
        if (ReaderService.instance == null) Core.setFlag("practice_mode", enabled)

        activity.main.postDelayed(MainPageTask(activity, 2), 200L)
    }

    companion object {
        fun showLater(it: MainActivity) {
            it.show()
        }
    }
}
