package com.privarix.app.lightning.live

/**
 * Pure logic: it never fires; it decides whether a turn went silent and whether
 * it may be nudged.
 *
 * Feed it every chunk the mic produces plus the verdict of the on-device VAD through
 * [sent]; [activity] tells it that the server heard his start.
 */
class LiveStall(
    val endSilenceMs: Long = 2000L,
    val minVoicedMs: Long = 800L,
    val longVoicedMs: Long = 1500L,
    val longSpanMs: Long = 6000L,
    /** How much audio the buffer keeps. */
    val keepMs: Long = 8000L,
    val maxInARow: Int = 3,
    /** Silent blocks kept as preroll before the first voice. */
    private val preBlocks: Int = 3,

    @Volatile var fast: Boolean = true,
    val fastVoicedMs: Long = 2500L,
    val fastSpanMs: Long = 4500L,
    val fastEndMs: Long = 2500L,
    val fastMinVoicedMs: Long = 1500L,
    val heardEndMs: Long = 3500L,

    /** Cool-down after a fire; [ftCoolMs] on the first fast turn. */
    val coolMs: Long = 12_000L,

    val ftMinVoicedMs: Long = 500L,
    val ftEndMs: Long = 1300L,
    val ftVoicedMs: Long = 1200L,
    val ftSpanMs: Long = 3000L,
    val ftCoolMs: Long = 4000L,

    /** Silence after his words before [nudge] may fire. */
    val nudgeMs: Long = 2000L,
    /** Wait after a nudge before the turn counts as stalled. */
    val nudgeWaitMs: Long = 2500L,
) {
    @Volatile var firstTurn = false

    // Mutated only under `this`.
    private val buf = ArrayDeque<ByteArray>()
    // Voice flag of each block in buf.
    private val bufVoiced = ArrayDeque<Boolean>()
    private var bufMs = 0L

    var voicedMs = 0L; private set
    var firstVoicedAt = 0L; private set
    var lastVoicedAt = 0L; private set
    /** The server signalled that it heard his start. */
    var serverHeard = false; private set
    private var lastFireAt = 0L
    var inARow = 0; private set
    /** Nudges sent this session. */
    var nudges = 0; private set

    /** Last nudge time; 0 = not nudged this turn. */
    var nudgedAt = 0L
        private set

    /** Forgets the current turn and the buffer; [inARow] stays. */
    private fun clear() {
        nudgedAt = 0L
        serverHeard = false
        voicedMs = 0L
        lastVoicedAt = 0L
        firstVoicedAt = 0L
        buf.clear()
        bufVoiced.clear()
        bufMs = 0L
    }

    /** The server signalled that it is hearing his start. */
    @Synchronized
    fun activity() {
        serverHeard = true
    }

    /**
     * Whether to nudge at [now]: fast mode, the server heard his start, not yet nudged
     * this turn, voice was sent and at least [nudgeMs] of silence followed it.
     */
    @Synchronized
    fun nudge(now: Long): Boolean {
        if (!fast || !serverHeard || nudgedAt != 0L || voicedMs == 0L || lastVoicedAt == 0L ||
                inARow >= maxInARow || now - lastVoicedAt < nudgeMs) return false
        nudgedAt = now
        nudges++
        return true
    }

    @Synchronized
    fun replied() {
        clear(); inARow = 0
    }

    @Synchronized
    fun idle() {
        clear()
    }

    /** Milliseconds of audio in the buffer. */
    @Synchronized
    fun keptMs(): Long = bufMs

    /**
     * Feeds one mic chunk ([n] bytes of [pcm]) with its VAD verdict. Returns why the
     * turn stalled, or null.
     */
    @Synchronized
    fun sent(now: Long, pcm: ByteArray, n: Int, isVoice: Boolean): String? {
        // 16 kHz 16-bit mono is 32 bytes per ms, so a 3200-byte chunk counts as 100 ms.
        val lenMs = n / 32L

        // Before any voice only [preBlocks] blocks are kept as preroll; the buffer never
        // grows past [keepMs].
        buf.add(pcm.copyOf(n)); bufVoiced.add(isVoice)
        bufMs += lenMs

        // Until the first voice, only the last preBlocks silent blocks are kept as preroll.
        if (voicedMs == 0L && !isVoice)
            while (buf.size > preBlocks) { bufMs -= buf.removeFirst().size / 32L; bufVoiced.removeFirst() }
        // Keeps at least one block even if that block alone is longer than keepMs.
        while (bufMs > keepMs && buf.size > 1) { bufMs -= buf.removeFirst().size / 32L; bufVoiced.removeFirst() }

        if (isVoice) {
            voicedMs += lenMs; lastVoicedAt = now
            if (firstVoicedAt == 0L) firstVoicedAt = now
        }
        // Nothing fires before any voice or after maxInARow fires without a reply or reset.
        if (inARow >= maxInARow || voicedMs == 0L) return null
        val firstFast = firstTurn && fast
        val firing = if (firstFast) ftCoolMs else coolMs
        // Cool-down since the last fire: ftCoolMs on the first fast turn, otherwise coolMs.
        if (lastFireAt > 0L && now - lastFireAt < firing) return null

        val msg =
                if (firstFast && !serverHeard) when {
                    voicedMs >= ftMinVoicedMs && now - lastVoicedAt >= ftEndMs ->
                        "first turn: the server never heard his speech start, nothing " +
                        "${now - lastVoicedAt} ms after his words ended ($voicedMs ms of " +
                        "his voice sent)"

                    voicedMs >= ftVoicedMs && now - firstVoicedAt >= ftSpanMs ->
                        "first turn: the server never heard his speech start: $voicedMs ms " +
                        "of his voice in ${now - firstVoicedAt} ms and no activity"

                    else -> null
                }

                else if (fast && serverHeard) when {
                    // After a nudge, waits nudgeWaitMs more before calling the turn stalled, e.g.
                    // nudged at 10000 fires no earlier than 12500.
                    now - lastVoicedAt >= heardEndMs &&
                        (nudgedAt == 0L || now - nudgedAt >= nudgeWaitMs) ->
                            (if (nudgedAt != 0L) "audioStreamEnd ${(now - nudgedAt)} ms ago did not help: "
                            else "") +
                                    "nothing from the server ${now - lastVoicedAt} ms after his " +
                                    "words ended, though it heard him start ($voicedMs ms of his " +
                                    "voice sent)"

                    else -> null
                }

                else if (fast) when {
                    // Fast mode without server activity: 1500 ms voiced and 2500 ms silence, or
                    // 2500 ms voiced within 4500 ms.
                    voicedMs >= fastMinVoicedMs && now - lastVoicedAt >= fastEndMs ->
                        "the server never heard his speech start, nothing " +
                        "${now - lastVoicedAt} ms after his words ended ($voicedMs ms of " +
                        "his voice sent)"

                    voicedMs >= fastVoicedMs && now - firstVoicedAt >= fastSpanMs ->
                        "the server never heard his speech start: $voicedMs ms of his voice in " +
                                "${now - firstVoicedAt} ms and no activity"

                    else -> null
                }

                else when {
                    // Slow mode: 800 ms voiced and 2000 ms silence, or 1500 ms voiced within 6000
                    // ms.
                    voicedMs >= minVoicedMs && now - lastVoicedAt >= endSilenceMs ->
                        "nothing from the server ${now - lastVoicedAt} ms after his words ended " +
                                "($voicedMs ms of his voice sent)"

                    voicedMs >= longVoicedMs && now - firstVoicedAt >= longSpanMs ->
                        "nothing from the server after $voicedMs ms of his voice in " +
                                "${now - firstVoicedAt} ms"

                    else -> null
                }

        msg ?: return null

        // Each fire counts toward maxInARow until replied or reset sets it back to 0.
        inARow++
        lastFireAt = now
        return msg
    }


    /** Takes the buffered blocks with long silent stretches trimmed, then clears the turn. */
    @Synchronized
    fun takeTrimmed(preBlocks: Int = 4): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        var pre = ArrayList<ByteArray>()
        val iv = bufVoiced.iterator()
        for (b in buf) {
            // A block without a flag is treated as voiced, so it is kept.
            if (if (iv.hasNext()) iv.next() else true) {
                // Only the last preBlocks silent blocks before a voiced one are kept as lead-in.
                out.addAll(pre.takeLast(preBlocks)); pre = ArrayList()
                out.add(b)
            } else pre.add(b)
        }
        // Only the first preBlocks silent blocks after the last voice are kept as tail.
        out.addAll(pre.take(preBlocks))
        clear()
        return out
    }

    @Synchronized
    fun take(): List<ByteArray> {
        val out = buf.toList()
        clear()
        return out
    }

    /**
     * Clears the turn, [inARow] and the cool-down. [nudges] is a session total and
     * survives.
     */
    @Synchronized
    fun reset() {
        clear(); inARow = 0; lastFireAt = 0L
    }
}
