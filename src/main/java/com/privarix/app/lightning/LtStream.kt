package com.privarix.app.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayDeque
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

object LtStream {
  @Volatile var sink: ((String) -> Unit)? = null
  val on: Boolean get() = sink != null
  // Most recent connection; abortConnOnly() disconnects it.
  @Volatile private var liveConn: HttpURLConnection? = null
  // Hedge: if the first leg has not produced output within the hedge delay, a
  // second identical request races it. Only the winning leg forwards deltas to
  // the sink and the loser is disconnected. Hedges are limited by hedgeBudget().
  const val HEDGE_MS = 450L
  /** Hedge delay for Groq CHAT requests (and the test host); 0 disables. */
  @Volatile var hedgeMs: Long = HEDGE_MS
  @Volatile private var last429 = 0L
  // Gemini hedge: raced only when a distinct alternate URL is given; 0 disables.
  const val GEM_HEDGE_MS = 1200L
  @Volatile var gemHedgeMs: Long = GEM_HEDGE_MS
  /** Shared by all hedges: at most HEDGE_MAX_PER_MIN in any sliding 60s window,
   *  and none within 60s after a 429. */
  internal const val HEDGE_MAX_PER_MIN = 4
  private val hedgeTimes = ArrayDeque<Long>()
  @Synchronized internal fun hedgeBudget(nowMs: Long = System.currentTimeMillis()): Boolean {
    // Checked before eviction and recording, so a call refused during the 429 window does not use
    // a budget slot.
    if (nowMs - last429 < 60_000) return false
    // Evict entries at least 60s old; e.g. hedges at 0, 10s, 20s, 30s block a fifth until 60s,
    // when the first expires.
    while (hedgeTimes.isNotEmpty() && nowMs - hedgeTimes.peekFirst() >= 60_000) hedgeTimes.pollFirst()
    if (hedgeTimes.size >= HEDGE_MAX_PER_MIN) return false
    hedgeTimes.addLast(nowMs)
    return true
  }
  @Synchronized internal fun resetHedge() {
    last429 = 0L
    hedgeTimes.clear()
  }
  // Extra URL prefix that also qualifies for the chat hedge.
  @Volatile internal var hedgeTestHost: String? = null
  // Groq API URLs qualify for the chat hedge.
  fun hedgeHost(url: String): Boolean =
    java.util.regex.Pattern.compile("^https://api\\.groq\\.com/").matcher(url).find()
  private val conns = java.util.concurrent.CopyOnWriteArraySet<HttpURLConnection>()
  fun abort() { sink = null; abortConnOnly() }
  fun abortConnOnly() { // disconnects every open request but keeps the sink
    try { liveConn?.disconnect() } catch (_: Exception) {}
    liveConn = null
    conns.forEach { try { it.disconnect() } catch (_: Exception) {} }  // both hedge legs
    conns.clear()
  }

  enum class Kind { GEMINI, CHAT, RESPONSES }

  class Race { val winner = AtomicInteger(-1); val ev = Semaphore(0) }

  /** One POST attempt. 2xx: SSE-parse via Acc, reading only while the sink is
   *  set and the attempt is not cancelled; the body is still assembled.
   *  Non-2xx: body from the error stream. Network errors map to LtError, or to
   *  a 499 response when aborted or cancelled. */
  private fun postOnce(kind: Kind, urlStr: String, headers: Map<String, String>, body: String,
                       emit: (String) -> Unit, first: () -> Unit, cancelled: () -> Boolean,
                       publish: (HttpURLConnection) -> Unit = {}): LtHttp.Resp {
    val c = URL(urlStr).openConnection() as HttpURLConnection
    // The newest request becomes liveConn; conns also holds both hedge legs so abortConnOnly can
    // reach all of them.
    liveConn = c
    conns.add(c)
    publish(c)
    try {
      c.requestMethod = "POST"
      c.connectTimeout = LtHttp.connectTimeoutMs
      c.readTimeout = LtHttp.readTimeoutMs
      c.useCaches = false
      c.instanceFollowRedirects = false
      headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
      c.setRequestProperty("Accept", "text/event-stream")
      c.setRequestProperty("Cache-Control", "no-cache")
      val bytes = body.toByteArray(Charsets.UTF_8)
      c.doOutput = true
      c.setFixedLengthStreamingMode(bytes.size)
      c.outputStream.use { it.write(bytes); it.flush() }
      val code = c.responseCode
      LtLat.mark("http_headers")
      if (code !in 200..299) {
        val text = c.errorStream?.let { es -> BufferedReader(InputStreamReader(es, Charsets.UTF_8), 8192).use { it.readText() } } ?: ""
        return LtHttp.Resp(code, text)
      }
      val acc = Acc(kind, first, emit)
      val br = BufferedReader(InputStreamReader(c.inputStream, Charsets.UTF_8), 256)
      val data = StringBuilder()
      br.use { r ->
        while (sink != null && !cancelled()) {
          val line = r.readLine() ?: break
          when {
            line.startsWith("data:") -> {
              val d = line.substring(5).trimStart()
              // [DONE] flushes any pending multi-line data first; Acc.event also ignores a literal
              // [DONE].
              if (d == "[DONE]") { if (data.isNotEmpty()) acc.event(data.toString()); data.setLength(0); continue }
              if (data.isNotEmpty()) data.append('\n')
              data.append(d)
              // A self-contained JSON line is dispatched at once; multi-line
              // data waits for the blank-line dispatch below.
              if (d.startsWith("{") && d.endsWith("}")) { acc.event(data.toString()); data.setLength(0) }
            }
            line.isEmpty() -> if (data.isNotEmpty()) { acc.event(data.toString()); data.setLength(0) }
          }
        }
        // EOF without a trailing blank line: dispatch the last accumulated event.
        if (data.isNotEmpty() && sink != null && !cancelled()) acc.event(data.toString())
      }
      return LtHttp.Resp(code, acc.body())
    } catch (e: java.net.UnknownHostException) { throw LtError(LtError.Kind.NET, "dns")
    } catch (e: java.net.SocketTimeoutException) { throw LtError(LtError.Kind.NET, "timeout")
    } catch (e: java.io.IOException) {
      // An abort or lost race appears as an IOException on the disconnected stream; 499 marks that
      // leg without raising a network error.
      if (sink == null || cancelled()) return LtHttp.Resp(499, "")  // aborted or cancelled leg
      throw LtError(LtError.Kind.NET, e.javaClass.simpleName)
    } finally {  // always unregister and disconnect
      // Only clear liveConn if it still points to this connection, because a later request may
      // have replaced it.
      if (liveConn === c) liveConn = null
      conns.remove(c)
      try { c.disconnect() } catch (_: Exception) {}
    }
  }

  /** SSE POST — hedged for Groq CHAT (or the test host) when hedgeMs > 0, and for
   *  GEMINI with a distinct altUrl when gemHedgeMs > 0; otherwise a single attempt. */
  fun post(kind: Kind, url: String, headers: Map<String, String>, body: String,
           altUrl: String? = null): LtHttp.Resp {
    LtLat.mark("http_start")
    if (kind == Kind.GEMINI && gemHedgeMs > 0 && altUrl != null && altUrl != url)
      return postHedged(kind, url, headers, body, altUrl, gemHedgeMs)
    val chatLike = kind == Kind.CHAT
    val raceable = chatLike && hedgeMs > 0 && (hedgeHost(url) || hedgeTestHost?.let { url.startsWith(it) } == true)
    if (!raceable) return postOnce(
      kind, url, headers, body, { d -> sink?.invoke(d) }, {}, { false })
    return postHedged(kind, url, headers, body, null, hedgeMs)
  }

  /** First-output hedge race. Leg 0 posts to urlStr, leg 1 to altUrl ?: urlStr.
   *  The winner's result or exception is returned and the loser is disconnected.
   *  Without a winner, a 2xx result is preferred, else leg 0's outcome. */
  private fun postHedged(kind: Kind, urlStr: String, headers: Map<String, String>,
                         body: String, altUrl: String?, hedgeMs: Long): LtHttp.Resp {
    val race = Race()
    val futs = arrayOfNulls<FutureTask<LtHttp.Resp>>(2)
    val conn = arrayOfNulls<HttpURLConnection>(2)            // per-leg handle: the
    fun start(idx: Int) {                                    // winner disconnects only
      futs[idx] = FutureTask(Callable {                      // the loser's stream
          // The finally release fires even when a leg fails without output, so the waiting loop
          // wakes to check isDone.
          try { postOnce(
                 kind, if (idx == 1 && altUrl != null) altUrl else urlStr,
                 headers, body,
                 { d -> if (race.winner.get() == idx) sink?.invoke(d) },
                 { if (race.winner.compareAndSet(-1, idx)) { if (idx == 1) LtLat.mark("hedge_won"); race.ev.release() } },
                 // A leg stops reading once another leg has won.
                 { race.winner.get().let { it != -1 && it != idx } },   // cancelled
                 { c -> conn[idx] = c })                                 // publish
          } finally { race.ev.release() } }).apply { Thread(this, "lt-sse-$idx").apply { isDaemon = true }.start() }
    }
    fun result(f: FutureTask<LtHttp.Resp>): LtHttp.Resp =
      try { f.get()!! } catch (e: ExecutionException) { throw e.cause ?: e }
    start(0)
    // No hedge once leg 0 has already finished.
    if (!race.ev.tryAcquire(hedgeMs, java.util.concurrent.TimeUnit.MILLISECONDS)
        && sink != null && race.winner.get() == -1 && futs[0]!!.isDone == false && hedgeBudget())
      { LtLat.mark(if (altUrl != null) "hedge_alt_sent" else "hedge_sent"); start(1) }
    while (true) {
      val w = race.winner.get()
      if (w >= 0) {
        // Disconnecting the loser makes its read throw IOException, which postOnce turns into a
        // 499 because cancelled() is true; that result is never returned.
        futs[1 - w]?.let { if (!it.isDone) try { conn[1 - w]?.disconnect() } catch (_: Exception) {} }
        // The winner's own exception is unwrapped from ExecutionException, so callers see the
        // LtError thrown by postOnce.
        val resp = result(futs[w]!!)  // winner: success or its genuine throw
        if (resp.code == 429) last429 = System.currentTimeMillis()
        return resp
      }
      // A leg never started counts as done, so with a single leg this breaks as soon as leg 0
      // finishes.
      if (futs.all { it?.isDone != false }) break  // all started legs terminal
      // The semaphore is only a wake-up hint; the 50ms timeout keeps polling even if a release was
      // consumed earlier.
      race.ev.tryAcquire(50, java.util.concurrent.TimeUnit.MILLISECONDS)
    }
    // No winner: prefer a 2xx result, else leg 0's outcome.
    val outcomes = futs.filterNotNull().map { runCatching { result(it) } }
    // Record 429s from either leg too, so a rate limit seen only on the losing or slower leg still
    // suspends hedging for the next 60s.
    outcomes.forEach { if (it.getOrNull()?.code == 429) last429 = System.currentTimeMillis() }
    // outcomes[0] is always leg 0, since start(0) always runs; a non-2xx or thrown result from leg
    // 1 is never returned without a winner.
    return (outcomes.firstOrNull { it.getOrNull()?.code in 200..299 } ?: outcomes[0]).getOrThrow()
  }

  /** Complete-sentence splitter for the TTS sink. Deltas are buffered until a
   *  sentence boundary and each trimmed slice is emitted once. Boundaries:
   *  .!? (plus Arabic ؟۔) and newlines followed by whitespace or the end,
   *  outside bracket tags; the first sentence may also cut at a soft comma. */
  class Sentences(private val maxSents: Int = Int.MAX_VALUE,
                  private val maxWords: Int = Int.MAX_VALUE,
                  private val out: (String) -> Unit) {
    private val buf = StringBuilder()
    private var sent = 0
    private var words = 0
    @Volatile var capped = false
      private set
    // Sentence terminators, optionally followed by a closing quote or bracket.
    private val END = Regex("[.!?؟۔\n]+[\"')\\]]?(?=\\s|$)")
    // Soft commas/colons followed by whitespace.
    private val SOFT = Regex("[,،:;]+(?=\\s)")

    /**
     * The position is inside a tag when the nearest '[' before it is later than the nearest ']';
     * with neither, both are -1 and this is false.
     */
    private fun inTag(s: String, i: Int): Boolean =
      s.lastIndexOf('[', i) > s.lastIndexOf(']', i)

    private fun cut() {
      while (!capped) {
        val s = buf.toString()
        // END terminal, or — first sentence only — a soft comma after the sixth char.
        val e = END.findAll(s).firstOrNull {
          // The first sentence may end at index 2 or later; later ones need at least 12 chars in
          // the buffer, so short fragments join the next sentence.
          it.range.last + 1 >= (if (sent == 0) 2 else 12) && !inTag(s, it.range.first)
        } ?: (if (sent == 0 && s.length >= 12)
                SOFT.findAll(s).firstOrNull {
                  // The soft cut applies only to the first sentence, needs a 12-char buffer and a
                  // comma at index 6 or later, e.g. "Well, okay, then" cuts after "okay,".
                  it.range.first >= 6 && !inTag(s, it.range.first) }
              else null) ?: return
        // A boundary at the very end only counts when the buffer ends in a newline.
        if (e.range.last + 1 >= s.length && !s.endsWith("\n")) return
        val seg = s.substring(0, e.range.last + 1).trim()
        buf.delete(0, e.range.last + 1)
        if (seg.isBlank()) continue
        sent++
        words += seg.split("\\s+".toRegex()).count { it.isNotBlank() }
        out(seg)
        if (sent >= maxSents || words >= maxWords) {
          // The cap is checked after emitting, so the sentence that crosses maxWords is still
          // delivered in full.
          capped = true; buf.setLength(0); return  // stop and drop the unfinished tail
        }
      }
    }

    @Synchronized fun feed(d: String) {
      if (capped) return
      buf.append(d); cut()
    }

    @Synchronized fun flush(): String {
      if (capped) { buf.setLength(0); return "" }
      val s = buf.toString().trim(); buf.setLength(0)
      if (s.isBlank()) return s
      val w = s.split("\\s+".toRegex()).count { it.isNotBlank() }
      // Unlike cut(), flush refuses a tail that would exceed maxWords instead of emitting it.
      if (sent >= maxSents || words + w > maxWords) { capped = true; return "" }
      sent++; words += w
      return s
    }

    fun getCount() = sent
    fun getWordCount() = words
  }

  /** Accumulates deltas into a full response body + streams text to the sink. */
  class Acc(private val kind: Kind, private val first: () -> Unit = {}, private val emit: (String) -> Unit = { d -> sink?.invoke(d) }) {
    private var last: JsonObject? = null                // gemini: last chunk
    private val parts = JsonArray()                     // gemini: accumulated parts
    private var model = ""
    private val text = StringBuilder()                  // chat: accumulated content
    private val calls = sortedMapOf<Int, JsonObject>()  // chat: tool_calls by index → complete tool_call objects
    private var final: JsonObject? = null               // responses: final response object

    fun event(d: String) {
      if (d == "[DONE]") return
      val j: JsonObject = try { JsonParser.parseString(d).asJsonObject } catch (_: Exception) { return }
      when (kind) {
        Kind.GEMINI -> {
          last = j
          j["modelVersion"]?.asString?.let { model = it }
          val c0 = j.getAsJsonArray("candidates")?.firstOrNull()?.asJsonObject ?: return
          val ps = c0.getAsJsonObject("content")?.getAsJsonArray("parts") ?: return
          for (p in ps) {
            val o = p.asJsonObject; parts.add(o)
            val thought = o["thought"]?.asBoolean == true
            // Thought parts are stored in parts for body() but neither win the race nor reach the
            // sink.
            if (!thought && ((o["text"]?.asString?.isNotEmpty() == true) || o.has("functionCall"))) first()
            if (!thought) o["text"]?.asString?.let { if (it.isNotEmpty()) emit(it) }
          }
        }
        Kind.CHAT -> {
          j["model"]?.asString?.let { model = it }
          val delta = j.getAsJsonArray("choices")?.firstOrNull()?.asJsonObject?.getAsJsonObject("delta") ?: return
          val c = delta["content"]?.takeIf { !it.isJsonNull }?.asString
          // first() signals first output for both text and tool-call deltas, so hedge races also
          // resolve on tool calls.
          if (c.isNullOrEmpty()) { if ((delta["tool_calls"]?.takeIf { it.isJsonArray }?.asJsonArray?.size() ?: 0) > 0) first() } else first()
          if (!c.isNullOrEmpty()) { text.append(c); emit(c) }
          delta["tool_calls"]?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { tc ->
            val o = tc.asJsonObject
            // Tool-call fragments are merged by index; a missing index falls back to 0, and the
            // sorted map keeps output in index order.
            val cur = calls.getOrPut(o["index"]?.asInt ?: 0) {
              JsonObject().apply { addProperty("type", "function"); add("function", JsonObject().apply { addProperty("name", ""); addProperty("arguments", "") }) }
            }
            o["id"]?.takeIf { !it.isJsonNull }?.asString?.let { cur.addProperty("id", it) }
            o.getAsJsonObject("function")?.let { f ->
              val cf = cur.getAsJsonObject("function")
              // Name and arguments arrive as fragments and are concatenated in arrival order.
              f["name"]?.takeIf { !it.isJsonNull }?.asString?.let { cf.addProperty("name", cf["name"].asString + it) }
              f["arguments"]?.takeIf { !it.isJsonNull }?.asString?.let { cf.addProperty("arguments", cf["arguments"].asString + it) }
            }
          }
        }
        Kind.RESPONSES -> when (j["type"]?.asString) {
          "response.output_text.delta" -> j["delta"]?.asString?.let { if (it.isNotEmpty()) emit(it) }
          "response.completed", "response.incomplete" -> final = j.getAsJsonObject("response")
        }
      }
    }

    /** Assembles a non-streaming response body in the provider's format. */
    fun body(): String = when (kind) {
      Kind.GEMINI -> JsonObject().apply {
        add("candidates", JsonArray().apply {
          add(JsonObject().apply {
            add("content", JsonObject().apply { addProperty("role", "model"); add("parts", parts) })
            last?.getAsJsonArray("candidates")?.firstOrNull()?.asJsonObject?.let { c ->
              c["finishReason"]?.let { add("finishReason", it) }
              c["groundingMetadata"]?.let { add("groundingMetadata", it) }
            }
          })
        })
        if (model.isNotEmpty()) addProperty("modelVersion", model)
      }.toString()
      Kind.CHAT -> JsonObject().apply {
        addProperty("model", model)
        add("choices", JsonArray().apply {
          add(JsonObject().apply {
            add("message", JsonObject().apply {
              addProperty("role", "assistant")
              // content is omitted only when there are tool calls and no text; a response that is
              // empty throughout still gets an empty content string.
              if (text.isNotEmpty() || calls.isEmpty()) addProperty("content", text.toString())
              if (calls.isNotEmpty()) add("tool_calls", JsonArray().apply { calls.values.forEach { add(it) } })
            })
          })
        })
      }.toString()
      // Without a completed or incomplete event the body is "{}".
      Kind.RESPONSES -> (final ?: JsonObject()).toString()
    }
  }
}
