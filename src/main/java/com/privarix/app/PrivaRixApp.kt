/*
 * Application for both the reader and the automation app. Its onCreate runs the CrashLog, L10n,
 * Edition, RuleIO, SystemTriggers and ReaderLink setup in that order, then runs the callbacks that
 * were queued through whenFmdReady.
 */
package com.privarix.app

import com.bralavan.screenreader.App
import com.privarix.app.data.db.AppDatabase
import com.privarix.app.data.repository.RuleRepository
import com.privarix.app.edition.Edition
import com.privarix.app.engine.RuleIO
import com.privarix.app.engine.SystemTriggers
import com.privarix.app.interop.ReaderLink
import com.privarix.app.util.CrashLog
import com.privarix.app.util.L10n

/**
 * The application of both parts: the screen reader's App (it loads the reader's native core) and
 * the automation app's rule store.
 */
class PrivaRixApp : App() {

    /** Built on first use, once the application context exists. */
    val ruleRepository: RuleRepository by lazy { RuleRepository(AppDatabase.get(this).ruleDao()) }

    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
        L10n.restore(this)
        Edition.onAppCreate(this)
        RuleIO.scheduleDaily(this)
        SystemTriggers.start(this)
        ReaderLink.installLocalRule(this)
        // The ready flag is set and the queue emptied under the lock, but the callbacks run
        // outside it, so a callback may call whenFmdReady again without blocking.
        val waiting = synchronized(fmdWaiting) { fmdReady = true; fmdWaiting.toList().also { fmdWaiting.clear() } }
        waiting.forEach { it() }
    }

    private val fmdWaiting = mutableListOf<() -> Unit>()
    private var fmdReady = false

    /** Runs [block] once the startup wiring of onCreate is done: at once when it already is. */
    fun whenFmdReady(block: () -> Unit) {
        // This check uses the same lock as onCreate, so a block is either queued before the flag
        // flips or run directly here, and never lost.
        synchronized(fmdWaiting) { if (!fmdReady) { fmdWaiting += block; return } }
        block()
    }
}
