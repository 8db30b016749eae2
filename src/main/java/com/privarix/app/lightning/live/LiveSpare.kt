package com.privarix.app.lightning.live

/**
 * A live socket opened in advance and handed to the next turn.
 */
object LiveSpare {

    /** The spare socket, if any. */
    @Volatile private var cur: LiveWs? = null

    /** The thread connecting a spare, if any. */
    @Volatile private var opening: Thread? = null

    /** How many spares were taken. */
    @Volatile var taken = 0
        private set

    /** How long the last spare took to connect; -1 = none yet. */
    @Volatile var lastMs = -1L
        private set

    /**
     * Connects a spare socket for [url] off the caller's thread. A failed connect is
     * only logged.
     */
    private fun openSocket(url: String, spare: LiveSpare, why: String) {
        val startedAt = System.currentTimeMillis()
        try {
            val ws = LiveWs(url, onText = {}, onClose = { _, _ -> }).also { it.connect(8000) }
            lastMs = System.currentTimeMillis() - startedAt
            // Swap under the lock so a concurrent take or drop never sees a half-replaced spare;
            // the old one is closed outside it.
            val old = synchronized(spare) { spare.cur.also { spare.cur = ws } }
            old?.let { try { it.close() } catch (_: Exception) {} }
            try { LiveService.note("live spare socket (${why}): ready in ${lastMs} ms") } catch (_: Throwable) {}
            // Closes the spare again once it is too old.
            Thread(LiveTask(spare, 4, ws), "live-spare-age").apply { isDaemon = true }.start()
        } catch (e: Throwable) {
            try { LiveService.note("live spare socket (${why}) failed: ${e.javaClass.simpleName}") } catch (_: Throwable) {}
        }
    }

    /** Closes [ws] after [MAX_AGE_MS] unless it was taken or replaced meanwhile. */
    @JvmStatic
    fun ageOut(spare: LiveSpare, ws: LiveWs) {
        // Sleeps MAX_AGE_MS; an interrupt just ends the wait early and the age check still runs.
        try { Thread.sleep(35_000) } catch (_: InterruptedException) {}
        val mine = synchronized(spare) {
            // Identity check: this socket was not consumed AND not replaced meanwhile.
            if (spare.cur === ws) { spare.cur = null; true } else false
        }
        if (mine) {
            try { ws.close() } catch (_: Exception) {}
        }
    }

    /** Closes and forgets the current spare. */
    fun drop() {
        // the discard is OUTSIDE the lock.
        val old = synchronized(this) { cur.also { cur = null } }
        old?.let { try { it.close() } catch (_: Exception) {} }
    }

    /** Whether a socket opened at [openedAt] is still open and younger than [maxAgeMs] at [now]. */
    fun fresh(openedAt: Long, now: Long, isOpen: Boolean, maxAgeMs: Long = LiveSpare.MAX_AGE_MS) =
            isOpen && openedAt > 0L && now >= openedAt && now - openedAt < maxAgeMs

    /**
     * Opens a spare for [url] on a `live-spare` thread, unless a usable one is already
     * there or one is being opened.
     */
    fun open(url: String, why: String) {
        synchronized(this) {
            val have = cur
            // A spare for the same URL with at least 8 s of its 35 s life left is reused; an older
            // one is replaced so take does not find it stale.
            if (have != null && have.target == url && fresh(have.openedAt, System.currentTimeMillis(),
                            have.open, 27_000L)) return
            // Only one connect at a time; a second call while one is in flight is ignored even for
            // another URL.
            if (opening?.isAlive == true) return
            val t = Thread({ openSocket(url, this, why) }, "live-spare")
            t.isDaemon = true
            t.start(); opening = t
        }
    }

    /**
     * Takes the spare for [url], first waiting up to [WAIT_MS] for a connect already in
     * flight, and gives it the handlers. null = nothing usable.
     */
    fun take(url: String, onText: (String) -> Unit,
             onClose: (Int, String) -> Unit): LiveWs? {
        // Waits up to 1.5 s so a turn started just after open still gets the socket being
        // connected.
        opening?.let { t ->
            if (t.isAlive) try { t.join(WAIT_MS) } catch (_: InterruptedException) {}
        }
        // The spare is removed before checking, so a stale or wrong-URL socket is never handed out
        // twice.
        val have = synchronized(this) { cur.also { cur = null } } ?: return null
        if (have.target != url || !fresh(have.openedAt, System.currentTimeMillis(), have.open)) {
            try { have.close() } catch (_: Exception) {}; return null
        }
        // Handlers are set only on hand-over; until then the socket ignores text and close events.
        have.onText = onText; have.onClose = onClose; taken++; return have
    }

    const val WAIT_MS = 1_500L

    const val MAX_AGE_MS = 35_000L
}
