package com.privarix.app.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException

/**
 * Multi-turn brain. Owns the conversation history and the function-call loop;
 * the transport ([generate]) is injected. [exec] runs one call; [confirm]
 * decides whether a call may run.
 */
class LtBrain(
    /** system + history (+ optional tool declarations) → model reply */
    private val generate: (system: String, history: JsonArray, tools: JsonArray?) -> LtReply,
    private val system: () -> String,
    private val exec: suspend (LtCall) -> JsonObject,
    private val confirm: suspend (LtCall) -> Boolean,
    private val maxRounds: Int = 4,
    private val maxTurns: Int = 8,
    /** Optional search-grounded transport, tried first when a turn asks for search. */
    private val searcher: ((system: String, history: JsonArray) -> LtReply)? = null,
    private val now: () -> Long = System::currentTimeMillis,
) : LtChat {

    /** Search is skipped until this [now] time after a failed search. */
    private var searchOffUntil = 0L
    private val history = arrayListOf<JsonObject>()
    /** History index at which each user turn starts. */
    private val turnStarts = arrayListOf<Int>()
    /** Which model answered the last turn. */
    override var lastModel: String = ""
        private set

    private fun rollback(to: Int) {
        while (history.size > to) history.removeAt(history.size - 1)
        // The turn start is dropped only when it equals the rollback point, so rolling back the
        // current turn leaves older turns intact.
        if (turnStarts.lastOrNull() == to) turnStarts.removeAt(turnStarts.size - 1)
    }

    /** Evict the oldest whole turn until there is room for ONE more. */
    private fun trim() {
        // Uses >= so that after trimming there is room for the turn about to be pushed; with
        // maxTurns 8 and 8 turns held, one is evicted.
        while (turnStarts.size >= maxTurns) {
            // The second turn's start is the length of the oldest turn; this needs maxTurns of at
            // least 2, or index 1 may not exist.
            val cut = turnStarts[1]
            repeat(cut) { history.removeAt(0) }
            turnStarts.removeAt(0)
            // Every remaining start moves down by the number of removed entries, so the first one
            // becomes 0 again.
            for (i in turnStarts.indices) turnStarts[i] -= cut
        }
    }

    override suspend fun answer(text: String, search: Boolean, extra: String): LtAnswer {
        var notice = ""
        // A search turn is tried first; if it gives no plain text answer it is
        // rolled back and the regular model answers.
        if (search && searcher != null && now() >= searchOffUntil) {
            trim()
            val mark = history.size
            turnStarts += mark
            history += Lt.user(text)
            try {
                val reply = searcher.invoke(system(), JsonArray().apply { history.forEach { add(it) } })
                if (reply.calls.isEmpty() && reply.text.isNotBlank()) {
                    lastModel = reply.model
                    history += Lt.model(reply.text)
                    return LtAnswer(reply.text, reply.sources, reply.model, searched = true)
                }
            } catch (ce: CancellationException) {
                throw ce                                   // never swallow cancellation
            } catch (e: LtError) {
                if (e.kind == LtError.Kind.NO_KEY || e.kind == LtError.Kind.NET) {
                    rollback(mark)
                    throw e                                // missing key or offline: surface it
                }
                // The error detail is capped at 120 characters and returned as the notice on the
                // answer from the regular model.
                notice = e.detail.take(120)
                // any other search failure: skip search for the next ten minutes
                searchOffUntil = now() + 600_000
            }
            // Also reached when search returned calls or blank text; the user message is removed
            // so ask() does not add it twice.
            rollback(mark)                                 // ask() below opens the turn again
        }
        val withTools = search || LtVoiceFast.needsTools(text)
        val reply = ask(text, extra, withTools)
        return LtAnswer(reply, emptyList(), lastModel, searched = false, searchNote = notice)
    }

    suspend fun ask(text: String, extra: String, withTools: Boolean = true): String {
        trim()                                                          // drop whole oldest turns to make room for this one
        val mark = history.size
        turnStarts += mark
        history += Lt.user(text)
        var rounds = 0
        try { while (true) {
            // The first round goes without tools when not needed; later rounds always send
            // declarations, because the history then holds function calls.
            val tools = if (!withTools && rounds == 0) null else LtTools.declarations()
            val res = generate(system(), JsonArray().apply { history.forEach { add(it) } }, tools)
            lastModel = res.model
            history += res.content

            // Once maxRounds is reached, further calls are not run and the reply text is returned,
            // shown as "…" when blank.
            if (res.calls.isNotEmpty() && rounds < maxRounds) {
                rounds++
                val responses = ArrayList<Pair<LtCall, JsonObject>>()
                for (c in res.calls) {
                    if (!confirm(c)) {
                        // Cancelled: close EVERY outstanding call (skipped siblings
                        // get a fail response) but do NOT report failure upward —
                        // the write didn't fail, the user said no.
                        val cancel = Lt.fail("The user said no. Nothing was done.")
                        responses += Pair(c, cancel)
                        // Every call in the reply gets a response, in order: the refused one, then
                        // the rest marked as skipped.
                        for (skipped in res.calls.drop(responses.size))
                            responses += Pair(skipped, Lt.fail("Skipped: the user cancelled."))
                        history += Lt.functionResponses(responses)
                        // The extra text is stored as the model turn, so history ends on a model
                        // entry after the function responses.
                        history += Lt.model(extra)
                        return extra
                    }
                    // A failing call becomes a fail response carrying only the exception class
                    // name, and the loop continues with the remaining calls.
                    val result = try { exec(c) } catch (ce: CancellationException) { throw ce } catch (e: Exception) { Lt.fail(e.javaClass.simpleName) }
                    responses += Pair(c, result)
                }
                history += Lt.functionResponses(responses)
                continue
            }
            val text2 = res.text.ifBlank { "…" }
            if (res.calls.isNotEmpty()) {
                // Calls past the round limit are closed with fail responses so the history stays valid.
                val skipped = ArrayList<Pair<LtCall, JsonObject>>()
                for (c in res.calls) skipped += Pair(c, Lt.fail("Skipped: too many rounds."))
                history += Lt.functionResponses(skipped)
                history += Lt.model(text2)
            }
            return text2
        } } catch (e: Exception) { rollback(mark); throw e }
    }

    override fun clear() {
        history.clear(); turnStarts.clear()
    }

    /** Number of entries in the conversation history. */
    fun historySize(): Int = history.size
}
