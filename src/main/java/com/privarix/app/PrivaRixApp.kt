package com.privarix.app

import com.bralavan.screenreader.App
import com.privarix.app.data.db.AppDatabase
import com.privarix.app.data.repository.RuleRepository

/**
 * The application of both parts: the screen reader's App (it loads the reader's native core) and
 * the automation app's rule store.
 */
class PrivaRixApp : App() {

    /** Built on first use, once the application context exists. */
    val ruleRepository: RuleRepository by lazy { RuleRepository(AppDatabase.get(this).ruleDao()) }

    override fun onCreate() {
        super.onCreate()
        // TODO Edition.onAppCreate(this): edition/Edition.2.kt is not in the build yet (issues 5, 7-9).
        // TODO RuleIO.scheduleDaily(this): engine/RuleIO.kt is not in the build yet (issue 7).
        // TODO L10n.restore(this): util/L10n.kt is not in the build yet (it needs Edition, issue 5).
        // TODO SystemTriggers.start(this): engine/SystemTriggers.kt is not in the build yet (issue 5).
    }
}
