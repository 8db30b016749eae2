/*
 * Runs one chat screen: it takes a spoken or typed turn, tries the on-device shortcuts and
 * parsers, otherwise lets LtRouter pick between local tool calls and a cloud brain, then speaks
 * the reply and records it in the transcript and in LtHistory. The turn path is talk() →
 * ears.listen, with Groq Whisper or the system speech screen as fallbacks, → handle() → runLocal
 * or brain().answer → voice.speak. After speaking, the reply's note line is rewritten with its
 * source and engine. The public fields are Compose snapshot state read by the UI. Coroutines run
 * on the activity's lifecycleScope with guard attached, and the last turn's Job is kept so stop()
 * can cancel it. Tool confirmation is a CompletableDeferred shared by askConfirm, answerConfirm
 * and stop.
 */
package com.privarix.app.lightning

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.lifecycleScope
import com.privarix.app.R
import com.privarix.app.ai.KeyText
import com.privarix.app.interop.ReaderLink
import com.privarix.app.lightning.chat.LtVoiceBarge
import com.privarix.app.lightning.chat.VoiceChatService
import com.privarix.app.lightning.live.LiveWs
import com.privarix.app.roles.assist.AssistLog
import com.privarix.app.sched.SchedTools
import com.privarix.app.util.CrashLog
import com.privarix.app.util.MediaControl
import com.privarix.app.util.SayOnce
import com.privarix.app.util.UnlockActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the live state of the chat: the transcript, the state machine, the
 * partial input text and the in-flight Job.
 */
class LightningController(
  internal val act: AppCompatActivity,
  /** Fired when talk() finds the mic permission missing. */
  private val askMic: () -> Unit,
  /** Launches the system speech-to-text screen for the chat language. Returns false when
   *  the phone cannot open it. */
  internal val systemStt: (tag: String) -> Boolean = { false },
) {

  // busy() is false only in READY, so talk() and send() refuse new turns, or talk() stops instead,
  // until a path sets READY again.
  enum class State { READY, LISTENING, THINKING, SPEAKING }

  /** One transcript entry. */
  data class Line(
    val you: Boolean,
    val text: String,
    val note: String = "",
    /** Web sources the reply was grounded on (reply lines only). */
    val sources: List<LtSource> = emptyList(),
  )

  // Set only while askConfirm is waiting. answerConfirm and stop() complete it, and completing an
  // already-completed deferred has no effect.
  private var confirmAnswer: CompletableDeferred<Boolean>? = null
  // The last turn started by talk(), send() or selfTest(). Coroutines from other launch calls,
  // such as gameTimeout, are not stored here, so stop() cannot cancel them.
  private var job: Job? = null
  // Saved context of a reopened conversation. withPendingContext prefixes it to every cloud
  // question until clear() resets it.
  private var pendingCtx: String? = null

  val s = LightningSettings(act)
  internal val voice = LightningVoice(act, s)
  // Building the player also warms the chat cues, the live cues (only when sounds are on) and the
  // LiveWs socket. Their exceptions are swallowed so creating the controller does not fail because
  // of them.
  internal val sfx = LtSfx.Player(act, false).also {
    LtSfx.warmChat(act)
    try {
      if (LtSfx.sfxOn(act)) LtSfx.warmLive(act, "Lightning open")
    } catch (_: Exception) {
    }
    try {
      LiveWs.prewarm("Lightning open")
    } catch (_: Throwable) {
    }
  }
  private val cast = LtCast.Cast()
  private val userCues = LtUserCues()
  // A second player keeps the game tick apart from reply cues. gameStopTick stops only this one,
  // and stop() stops only sfx.
  private val timerSfx = LtSfx.Player(act, false)

  // Game callbacks may arrive off the UI thread. fx, stopTick and timeout post runnables to it,
  // while tick starts its sound through launch.
  private val gameHost = object : LtGames.Host {
    override fun fx(id: String) {
      act.runOnUiThread(LightningControllerTaskRunnable(this@LightningController, 2, id))
    }
    override fun tick(seconds: Int) {
      launch { timerSfx.start("tick:$seconds", false) }
    }
    override fun stopTick() {
      act.runOnUiThread(LightningTaskRunnable(0, this@LightningController))
    }
    override fun timeout(event: String) {
      act.runOnUiThread(LightningControllerTaskRunnable(this@LightningController, 1, event))
    }
  }

  // Game effects play only when the sound setting is on.
  fun gameFx(id: String) {
    launch { if (s.sfx) sfx.start(id, false) }
  }

  fun gameStopTick() {
    launch { timerSfx.stop() }
  }

  // The app's time-up event goes to the brain as a turn of its own, not shown as the user's line.
  fun gameTimeout(event: String) {
    // With userSpoke false no "you" line is shown, but handle still appends the event text to the
    // conversation history.
    launch { handle(event, userSpoke = false) }
  }

  // Registers this controller as the game host, so game events reach it from construction on.
  init {
    LtGames.host = gameHost
  }

  internal val ears = LightningEars(act)

  // Wires self-commands into tools. LtSelf gets an Arabic-language check and a callback that sets
  // SPEAKING or READY while it talks.
  internal val tools = LightningTools(act).also { t ->
    val self = LtSelf(act, s, voice, { lang().startsWith("ar") }, { on -> state = if (on) State.SPEAKING else State.READY })
    t.self = { call -> self.exec(call) }
  }

  private val gemini = GeminiClient()

  // The transcript shown on screen. handle, say, testEspeak and the conversation loaders append to
  // it, and clear() empties it.
  val lines = SnapshotStateList<Line>()
  var state by mutableStateOf(State.READY)
  var partial by mutableStateOf("")

  /** A tool call waiting for the on-screen confirm. */
  var confirmPrompt by mutableStateOf<String?>(null)
  var confirmYes by mutableStateOf(0)
  var confirmNo by mutableStateOf(0)
  /** The cause of the last failure, shown on screen and kept in the note log. */
  var lastError by mutableStateOf<String?>(
    CrashLog.lastCrash(act)?.let { act.getString(R.string.lt_last_crash, it) }
      ?: CrashLog.lastError(act),
  )
  /** Focus announcement target for actions with no natural focused control. */
  var announce by mutableStateOf<String?>(null)
  /** RECORD_AUDIO was denied. */
  var micDenied by mutableStateOf(false)

  // Attached to every coroutine started through launch() and warmVoice, so an uncaught error goes
  // to this handler instead of leaving the state stuck.
  private val guard: CoroutineExceptionHandler = LightningControllerExceptionHandler(this)

  // Each brain keeps its own conversation memory. clear() wipes all three, and a provider switch
  // makes the next turn use a different memory.
  private val geminiBrain = LtBrain(
    { system, history, decl -> gemini.generate(s.key(LtProviders.P.GEMINI), system, history, decl, chain(LtProviders.P.GEMINI)) },
    { systemPrompt() },
    { call -> tools.exec(call) ?: Lt.fail("no result") },
    { call -> askConfirm(call) },
  )
  private val openAiBrain = LtResponsesBrain(
    OpenAiBrainBase(this),
    OpenAiBrainChain(this),
    OpenAiBrainKey(this),
    OpenAiBrainPrompt(this),
    { call -> OpenAiBrainExec(this)(call) ?: Lt.fail("no result") },
    { call -> OpenAiBrainConfirm(this)(call) },
  )
  // The key falls back to an empty string when none is saved.
  private val groqChat = LtProviders.P.GROQ.let { p ->
    groqBrain(
      { chain(p) },
      { s.key(p) ?: "" },
      { systemPrompt() },
      { call -> tools.exec(call) ?: Lt.fail("no result") },
      { call -> askConfirm(call) },
    )
  }

  // The detector only reports a barge-in while a reply is SPEAKING. The committed line is posted
  // to the UI thread, where it ends in barged(). It is started here and stopped in release().
  private val vBarge = LtVoiceBarge(act, voice, { state == State.SPEAKING },
    { line -> act.runOnUiThread(LightningControllerTaskRunnable(this, 0, line)) }, {}).also { it.start() }

  /** A barge-in the voice detector committed stops the reply. */
  @Suppress("UNUSED_PARAMETER")
  fun barged(line: String) { stop() }

  // Replaced by clear(), openConversation and reuseAssistChat. handle() appends both sides of each
  // turn to whichever conversation is current.
  var conv = LtHistory.start("chat")
    private set

  // A storage failure shows as an empty history instead of an exception.
  fun history(): List<LtHistory.Conv> = try { LtHistory.list(act) } catch (_: Exception) { emptyList() }

  // Coroutines are tied to the activity lifecycle, so they are cancelled when it is destroyed, and
  // each one carries guard.
  private fun launch(block: suspend CoroutineScope.() -> Unit): Job =
    act.lifecycleScope.launch(guard, block = block)

  // Resolved on every call from the saved provider, so a settings change applies to the next
  // answer.
  private fun brain(): LtChat = brainOf(s.provider)
  private fun brainOf(p: LtProviders.P): LtChat = when (p) {
    LtProviders.P.GEMINI -> geminiBrain
    LtProviders.P.OPENAI -> openAiBrain
    LtProviders.P.GROQ -> groqChat
  }

  /** True when the active provider can search the web. */
  private fun canSearch(): Boolean = s.provider == LtProviders.P.GEMINI ||
    s.provider == LtProviders.P.OPENAI || s.provider == LtProviders.P.GROQ

  internal fun chain(p: LtProviders.P): List<String> = LtProviders.chain(p, s.model(p))

  /** Gemini ears: chosen (or auto), keyed, and the network is present. */
  internal fun geminiEars(): Boolean = (s.stt == "gemini" || s.stt == "auto") &&
    s.hasKey(LtProviders.P.GEMINI) && online()

  /** Groq Whisper as the fallback ears: auto mode with a speech key and a network. */
  internal fun whisperFallback(): Boolean = s.stt == "auto" && s.hasSttKey() && online()

  // Example: with pendingCtx "A" and text "hi", the brain receives the context header, then A,
  // then "The user now says: hi". Only the cloud route uses this.
  private fun withPendingContext(text: String): String {
    val ctx = pendingCtx ?: return text
    return "Earlier in this conversation (context only, do not repeat it):\n" + ctx +
      "\n\nThe user now says: " + text
  }

  /** Asks the user to confirm a tool call; true when it may run. No prompt means no confirm. */
  internal suspend fun askConfirm(call: LtCall): Boolean {
    // A call with no prompt needs no confirmation and is allowed without asking.
    val prompt = tools.confirmPrompt(call) ?: return true
    // A strict confirm is only shown on screen and is not spoken.
    val strict = tools.strictConfirm(call)
    val answer = CompletableDeferred<Boolean>()
    // Brains call this from Dispatchers.IO, so the Compose state is written on Main.
    withContext(Dispatchers.Main) {
      confirmAnswer = answer
      confirmPrompt = prompt
      if (!strict) say(prompt)
    }
    // Silence for 20 seconds counts as no, and so does stop(), which completes the deferred with
    // false.
    val yes = withTimeoutOrNull(20000L) { answer.await() } ?: false
    withContext(Dispatchers.Main) {
      confirmPrompt = null
      confirmAnswer = null
    }
    // Only an approved call is passed to tools.approve.
    if (yes) tools.approve(call)
    return yes
  }

  /** Processes one utterance or typed line to completion and speaks the result. */
  internal suspend fun handle(text: String, userSpoke: Boolean = true) {
    // The history gets the text even when userSpoke is false. Only the on-screen "you" line
    // depends on it.
    if (userSpoke) lines += Line(you = true, text = text)
    LtHistory.add(act, conv, true, text)

    state = State.THINKING

    // Unlock shortcut: the normalized text is matched against the escaped alternatives or the
    // English "unlock (the) screen/phone". It runs before any parsing or cloud routing. The reply
    // is only shown, never spoken or saved to history.
    if (Regex(
        "(\u0627\u0641\u062a\u062d|\u0627\u0644\u063a|\u0641\u0643|\u0634\u064a\u0644) (\u0627\u0644)?\u0642\u0641\u0644|unlock( the)? (screen|phone)",
        RegexOption.IGNORE_CASE,
      ).containsMatchIn(LtSfx.Cues.norm(text))) {
      UnlockActivity.start(act)
      act.getString(R.string.a_sys_unlock).let { lines += Line(false, it) }
      state = State.READY
      return
    }

    // Media commands also skip routing. The label is shown but not spoken or saved.
    MediaControl.parse(text)?.let { ctl ->
      MediaControl.run(act, ctl)
      lines += Line(false, MediaControl.label(act, ctl))
      state = State.READY
      return
    }

    // A pending choice from tools takes priority over every parser. The drain result is dropped
    // here so cues queued before this turn are not played with its reply.
    val which = tools.answerWhich(text)
    LtSfx.drain()

    // A recent echo of the user's line is replayed instead of a fresh cue.
    val replay = LtReact.lastUser?.takeIf { System.currentTimeMillis() - it.first < 3000L }
    // The echo key is not replayed here. Like a fresh cue key, it is later used to filter out that
    // cue family from the reply's sounds. Example: an echo 1.2 s old is reused, while one 4 s old
    // falls back to a fresh cue.
    val echo = replay?.second
    val key = echo ?: if (s.sfx) userCues.utterance(text) else null
    if (echo == null && key != null) try { sfx.start(key, false) } catch (_: Exception) { }

    // said keeps the raw cloud text for LtReact and the sound logic; reply is the text that is
    // shown and spoken.
    var sources: List<LtSource> = emptyList()
    var said = ""
    var src = ""
    var reply = ""
    try {
      if (which != null) {
        src = str(R.string.lt_src_local)
        reply = runLocal(listOf(which))
      } else {
        // The scheduler parser wins over LtSelfParse, and either result runs as a single local
        // call.
        val local = SchedTools.localCall(text) ?: LtSelfParse.parse(text)
        if (local != null) {
          src = str(R.string.lt_src_local)
          reply = runLocal(listOf(local))
        } else {
          // The local parse runs on Dispatchers.Default so it stays off the main thread.
          var parse = withContext(Dispatchers.Default) { LtLocal.parse(text) }
          var calls: List<LtCall> = parse?.intents?.map { LtLocal.toCall(it) } ?: emptyList()
          var cloudOk = true
          var sure = parse != null
          // Named intents are resolved to concrete calls. An unresolved one forbids the cloud and
          // stays "named", so runLocal reports it as not found. A resolved one without a
          // component, or a parse with no named intent at all, leaves sure false.
          if (calls.any { it.name == "named" }) {
            calls = calls.map { call ->
              if (call.name != "named") {
                call
              } else {
                val named = tools.resolveNamed(call)
                if (named != null) {
                  if (named.str("component").isBlank()) sure = false
                  named
                } else {
                  cloudOk = false
                  sure = false
                  call
                }
              }
            }
          } else {
            sure = false
          }
          val p = parse
          // A sure command is given at least 75 confidence. Example: 60 becomes 75 and 90 stays
          // 90, while 40 or a non-command is left unchanged.
          if (sure && cloudOk && p != null && p.command && p.conf >= 50) {
            parse = p.copy(conf = maxOf(p.conf, 75))
          }
          // The route depends on the edition, the parse, whether the cloud is configured, the
          // network and whether a named intent failed.
          when (val route = LtRouter.route(s.edition, parse, s.cloudReady(), online(), cloudOk)) {
            is LtRoute.Local -> {
              src = str(R.string.lt_src_local)
              reply = runLocal(calls)
            }
            is LtRoute.Cloud -> {
              val started = System.currentTimeMillis()
              // Runs on IO with any saved context. route.search tells the brain whether to search
              // the web.
              val answer = withContext(Dispatchers.IO) { brain().answer(withPendingContext(text), route.search, "") }
              sources = answer.sources
              LtGameFlow.afterReply(answer.text)
              said = answer.text
              LtUsage.add(
                "chat",
                "reply model=${answer.model} searched=${answer.searched} " +
                  "${System.currentTimeMillis() - started}ms chars=${answer.text.length}",
              )
              // A search note goes to the diagnostic log and does not appear in the reply.
              if (answer.searchNote.isNotBlank()) note("Web search: ${answer.searchNote}")
              // The source names the provider and model, falling back to the brain's last model
              // when the answer leaves it blank.
              src = str(
                if (answer.searched) R.string.lt_src_cloud_search else R.string.lt_src_cloud,
                providerName(),
                answer.model.ifBlank { brain().lastModel },
              )
              // If making the text speakable leaves nothing, the raw answer is used.
              reply = LtText.speakable(answer.text).ifBlank { answer.text }
            }
            is LtRoute.NoCloud -> {
              src = str(R.string.lt_src_local)
              reply = noCloud(route)
            }
            LtRoute.NotUnderstood -> {
              src = str(R.string.lt_src_local)
              reply = str(R.string.lt_not_understood)
            }
          }
        }
      }
    } catch (e: CancellationException) {
      // Rethrown so that stop() ends the turn instead of turning the cancellation into a spoken
      // error.
      throw e
    } catch (e: LtError) {
      // Provider errors are labelled with the provider name and explained through errText.
      src = providerName()
      note("${providerName()}: ${e.message ?: e.kind.name}")
      reply = errText(e)
    } catch (e: Exception) {
      // Any other failure is recorded as a crash and answered with the generic internal-error
      // text.
      CrashLog.record(act, "Lightning", e)
      lastError = CrashLog.line("Lightning", e)
      reply = str(R.string.lt_err_internal)
      src = ""
    }

    // Cast markers are parsed, then stripped. Sound segments and queued cues of the same family as
    // this turn's key are dropped, so the user cue is not heard twice.
    state = State.SPEAKING
    LtCast.parse(reply)
    val stripped = LtCast.strip(reply)
    val segments = LtSfx.without(LtSfx.segments(stripped), key)
    val pending = LtSfx.drain().filter { key == null || LtSfx.family(it) != LtSfx.family(key) }
    // Only the text before the first sound split is shown, with cast markers removed. If that part
    // is blank, the whole reply is used.
    val shown = LtCast.strip(LtSfx.split(reply).first.ifBlank { reply })
    val line = Line(false, shown, sources = sources)
    // The line is added before speaking because the engine and fallback are only known afterwards;
    // the note is filled in below.
    lines += line
    LtHistory.add(act, conv, false, shown)
    var spoken = LightningVoice.Source.PHONE
    LtReact.noteReply(said.ifBlank { reply })
    val playFx: suspend (String) -> Unit = { fx -> sfx.start(fx, false) }
    if (s.sfx) {
      // With sounds on, speech parts and effects play in order, and spoken keeps the source of the
      // last part that was spoken.
      LtSfx.perform(segments, pending, { part -> spoken = voice.speak(part) }, playFx)
    } else {
      spoken = voice.speak(shown)
    }

    if (s.sfx) {
      try { LtReact.onModel(said.ifBlank { reply }) } catch (_: Exception) { }
    }
    // Read before fallbackLine, which can speak again and replace the voice's last error.
    val voiceError = voice.lastError
    val via = when (spoken) {
      LightningVoice.Source.ELEVEN -> str(R.string.lt_src_eleven)
      LightningVoice.Source.READER -> str(R.string.lt_src_reader)
      LightningVoice.Source.ESPEAK ->
        str(R.string.lt_src_espeak, LtEspeak.lastFirstAudioMs.coerceAtLeast(0L))
      LightningVoice.Source.CLOUD, LightningVoice.Source.NEURAL -> str(
        R.string.lt_src_engine,
        LtTts.engine(voice.lastSpokeWith)?.brand ?: voice.lastSpokeWith,
        voice.lastFirstAudioMs.coerceAtLeast(0L),
      )
      LightningVoice.Source.PHONE -> str(R.string.lt_src_phone)
    }
    val fallback = fallbackLine()
    if (voiceError != null) note("Voice: ${voiceError.message ?: voiceError.kind.name}")
    // When nothing was voiced, the text is handed to the accessibility announcement instead.
    if (!voice.spoke) announce = shown
    // The line may be gone if the chat was cleared meanwhile, hence the index check. The note
    // joins the non-blank parts with a middle dot, e.g. "Local · Phone".
    val at = lines.lastIndexOf(line)
    if (at >= 0) {
      lines[at] = line.copy(
        note = listOf(src, via, fallback ?: "").filter { it.isNotBlank() }.joinToString(" \u00b7 "),
      )
    }
    state = State.READY
    // Pending real sounds start a pending game. A game waiting for seconds then listens again on
    // its own unless the mic was denied.
    if (LtRealSounds.pending > 0 && LtGames.pendingSeconds <= 0) LtGames.startPending()
    if (LtGames.pendingSeconds > 0) {
      LtGames.startPending()
      if (!micDenied) launch { talk() }
    }
  }

  /** Tells the user when the chosen voice fell back to another engine; null when it did not. */
  private suspend fun fallbackLine(): String? {
    // Returns null when no engine was recorded or the plan says the chosen engine was used.
    // Otherwise the notice is spoken with the phone voice, and READY is restored even if that
    // fails.
    val chosen = voice.lastChosen
    val spokeWith = voice.lastSpokeWith
    if (spokeWith.isBlank() || !LtVoicePlan.fellBack(chosen, spokeWith)) return null
    val why = voice.lastError?.let { errText(it) } ?: "?"
    val line = str(
      R.string.lt_fallback_line,
      engineName(spokeWith),
      LtTts.engine(chosen)?.brand ?: engineName(chosen),
      why,
    )
    state = State.SPEAKING
    try {
      voice.phoneOnly(line)
    } finally {
      state = State.READY
    }
    return line
  }

  // Calls run one at a time. The loop stops at the first cancel, unresolved name, declined confirm
  // or failed result, and each message is joined with a space. Example: two successes "A" and "B"
  // give "A B". An empty list yields the not-understood text.
  private suspend fun runLocal(calls: List<LtCall>): String {
    val out = ArrayList<String>()
    for (call in calls) {
      if (call.name == "cancel") {
        out.add(str(R.string.lt_cancelled))
        break
      }
      if (call.name == "named") {
        out.add(str(R.string.lt_named_not_found, call.str("name")))
        break
      }
      if (!askConfirm(call)) {
        out.add(str(R.string.lt_cancelled))
        break
      }
      state = State.THINKING
      // A thrown tool error is logged and replaced by a result built from the exception's class
      // name, so the ok check below handles it.
      val res = try {
        tools.exec(call) ?: Lt.fail("no result")
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        CrashLog.record(act, "Lightning local", e)
        Lt.fail(e.javaClass.simpleName)
      }
      // Success needs "ok" to be true. The message is "result" on success and "error" on failure,
      // with a generic text when that is missing or blank.
      val ok = res.get("ok")?.asBoolean == true
      val msg = (if (ok) res.get("result") else res.get("error"))?.asString?.takeIf { !it.isBlank() }
        ?: if (ok) str(R.string.lt_done_plain) else str(R.string.lt_err_generic, call.name)
      out.add(msg)
      if (!ok) {
        note("Local ${call.name}: ${res.get("error")?.asString ?: ""}")
        break
      }
    }
    val joined = out.joinToString(" ")
    return if (joined.isBlank()) str(R.string.lt_not_understood) else joined
  }

  // Explains why the cloud could not be used, with separate wording for questions and commands
  // when a key or the network is missing.
  private fun noCloud(r: LtRoute.NoCloud): String = when (r.why) {
    LtRoute.Why.LOCAL_EDITION ->
          str(R.string.lt_local_no_questions)
    LtRoute.Why.NO_ENGINE -> str(R.string.lt_no_engine)
    LtRoute.Why.NO_KEY -> str(
      if (r.question) R.string.lt_q_needs_key else R.string.lt_cmd_needs_key,
      providerName(),
    )
    LtRoute.Why.OFFLINE -> str(
      if (r.question) R.string.lt_q_needs_net else R.string.lt_cmd_needs_net,
    )
  }

  /** Records a diagnostic line on screen and in the note log. */
  internal fun note(what: String) {
    // The CrashLog line is reused as a prefix without its trailing tag, then up to 160 characters
    // of the text are added. The result is shown as lastError and saved to the note log.
    val line = CrashLog.line("Lightning", LtError(LtError.Kind.HTTP, what)).removeSuffix(" \u00b7 Lightning") +
      " \u00b7 " + what.take(160)
    lastError = line
    CrashLog.note(act, line)
  }

  // A missing service or an active network without internet gives false. If the check itself
  // throws, the result is true, so the cloud is still attempted.
  private fun online(): Boolean = try {
    val cm = act.getSystemService(ConnectivityManager::class.java)
    cm?.getNetworkCapabilities(cm.activeNetwork)
      ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
  } catch (_: Exception) {
    true
  }

  // Logs the cause, resets the input state and speaks the resource text.
  internal fun problem(res: Int, why: String) {
    note(why)
    state = State.READY
    partial = ""
    say(str(res))
  }

  // Same reset as problem(), but nothing is spoken.
  internal fun quietNoInput(why: String) {
    note("quiet (no input): $why")
    state = State.READY
    partial = ""
  }

  // Recognizer codes are grouped by the names in sttName. Network errors, audio errors and
  // language errors each get a spoken message. A speech timeout or no match stays quiet. The
  // permission error also sets micDenied. Any other code tries the system speech screen and speaks
  // an error only when that screen cannot open.
  internal fun heardError(code: Int) {
    val why = "speech recognizer error $code (${sttName(code)})"
    when (code) {
      1, 2 -> problem(R.string.lt_stt_net, why)
      3 -> problem(R.string.lt_stt_audio, why)
      6, 7 -> quietNoInput(why)
      9 -> {
        micDenied = true
        problem(R.string.lt_mic_denied, why)
      }
      12, 13 -> problem(R.string.lt_stt_lang, why)
      else -> {
        note(why)
        if (!systemStt(lang())) problem(R.string.lt_stt_error, why)
      }
    }
  }

  // Codes outside 1–14 read as "other".
  internal fun sttName(code: Int): String = when (code) {
    1 -> "network timeout"
    2 -> "network"
    3 -> "audio"
    4 -> "server"
    5 -> "client"
    6 -> "speech timeout"
    7 -> "no match"
    8 -> "busy"
    9 -> "permission"
    10 -> "too many requests"
    11 -> "server disconnected"
    12 -> "language not supported"
    13 -> "language unavailable"
    14 -> "cannot check support"
    else -> "other"
  }

  internal fun str(id: Int, vararg args: Any): String = act.getString(id, *args)

  /** Human text for a failure. */
  fun errText(e: LtError): String {
    // A provider-specific text is used first when the error names a provider. For NO_KEY the
    // details are checked in order: ElevenLabs, an engine brand prefix, then anything not starting
    // with "no " or "engine" means a missing cloud key. The remaining details, e.g. "no model",
    // get the need-model text.
    val mapped = if (e.provider.isBlank()) null else LtErrText.of(s.ctx, e, s.provider.id)
    return mapped ?: when (e.kind) {
    LtError.Kind.NO_KEY -> when {
    e.detail == "ElevenLabs" -> str(R.string.lt_no_eleven_key)
    LtTts.ENGINES.any { e.detail.startsWith(it.brand) } ->
    str(R.string.lt_eng_no_key, e.detail)
    !e.detail.startsWith("no ") && !e.detail.startsWith("engine") -> str(R.string.lt_no_cloud_key, providerName())
    else -> str(R.string.lt_sh_need_model)
  }
    LtError.Kind.KEY -> str(R.string.lt_err_key)
    LtError.Kind.QUOTA -> str(R.string.lt_err_quota)
    // A NET error whose detail starts with "slow" blames the voice setting, not the network.
    LtError.Kind.NET -> if (e.detail.startsWith("slow")) {
        str(R.string.lt_tts_why_slow, str(R.string.lt_row_voice_short))
      } else str(R.string.lt_err_net)
    LtError.Kind.FORMAT -> str(R.string.lt_err_audio, e.detail.take(60))
    else -> str(R.string.lt_err_generic, e.detail.ifBlank { e.kind.name }.take(80))
  }
  }

  /** Surfaces an unexpected crash on screen instead of a stuck state. */
  fun fail(where: String, e: Throwable) {
    // Resets all turn state and speaks a generic message. It does not cancel the running job.
    CrashLog.record(act, "Lightning $where", e)
    lastError = CrashLog.line(where, e)
    confirmPrompt = null
    partial = ""
    state = State.READY
    say(str(R.string.lt_err_internal))
  }

  /** Shows and speaks a line through the chosen style. */
  fun say(text0: String) {
    // Shown and spoken in a separate coroutine. It neither changes state nor writes to history.
    val styled = LtStyle.wrap(s.style(), text0)
    lines += Line(you = false, text = styled)
    launch { voice.speak(styled) }
  }

  // Rebuilt on each call, so the date, language, reader status, sound mode and style are current
  // on every turn.
  internal fun systemPrompt(): String {
    return LtPrompt.system(
      DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(Date()),
      lang(),
      ReaderLink.running(act),
      s.sfx,
      s.style(),
    )
  }

  // Sends one question without tools or confirms and returns the answer text and model. A typed
  // key, after cleaning, overrides the saved key, and an empty one falls back to the saved key.
  // OpenAI uses the Responses brain; any other non-Gemini provider uses the chat brain.
  internal fun testCloud(question: String, key: String = ""): Pair<String, String> {
    val provider = s.provider
    val typed = KeyText.clean(key)
    val useKey = typed.ifBlank { s.key(provider) }
    return if (provider == LtProviders.P.GEMINI) {
      val prompt = LtPrompt.system(DateFormat.getDateTimeInstance().format(Date()), lang(), false)
      val msgs = JsonArray().apply { add(Lt.user(question)) }
      val reply = gemini.generate(useKey, prompt, msgs, null, chain(provider))
      Pair(reply.text, reply.model)
    } else if (provider == LtProviders.P.OPENAI) {
      val brain = LtResponsesBrain(
        { s.base(provider) },
        { chain(provider) },
        { useKey },
        { "" },
        { _ -> JsonObject() },
        { _ -> false },
      )
      val msgs = JsonArray().apply {
        add(JsonObject().apply {
          addProperty("role", "user")
          addProperty("content", question)
        })
      }
      val (json, sentModel) = brain.post(msgs, false, false, "")
      val text = brain.parse(json).text
      // The model reported in the response wins over the one that was sent.
      Pair(text, json.get("model")?.asString ?: sentModel)
    } else {
      val brain = LtOpenAiBrain(
        { s.base(provider) },
        { chain(provider) },
        { useKey },
        { "" },
        { _ -> JsonObject() },
        { _ -> false },
      )
      val msgs = JsonArray().apply {
        add(JsonObject().apply {
          addProperty("role", "user")
          addProperty("content", question)
        })
      }
      val (json, model) = brain.post(msgs, false)
      val content = json.get("content")?.takeIf { !it.isJsonNull }?.asString ?: ""
      Pair(content, model)
    }
  }

  /** Records with Groq Whisper; false when no speech key is set. */
  internal suspend fun whisper(reason: String?): Boolean {
    // Returns true whenever a speech key exists, even after an audio or transcription failure, so
    // callers never fall through to heardError as well. A non-null reason announces the switch out
    // loud first.
    val key = s.sttKey() ?: return false
    if (reason != null) note("$reason -> Groq Whisper")
    if (reason != null) {
      state = State.SPEAKING
      voice.speak(str(R.string.lt_stt_groq_listening))
    }
    state = State.LISTENING
    partial = str(R.string.lt_stt_groq_listening)
    // The partial text is cleared even if recording throws.
    val audio = try {
      LtWhisper.record()
    } finally {
      partial = ""
    }
    // Null audio means the recorder could not start, while empty audio means nothing was heard.
    if (audio == null) {
      state = State.READY
      problem(R.string.lt_stt_audio, "AudioRecord init failed")
      return true
    }
    if (audio.isEmpty()) {
      state = State.READY
      quietNoInput("Groq Whisper: no speech")
      return true
    }
    state = State.THINKING
    // Transcribed on IO, and the text then goes through the full handle() turn.
    val r = withContext(Dispatchers.IO) { LtWhisper.transcribe(key, LtWhisper.wav(audio), lang()) }
    when (r) {
      is LtWhisper.Result.Text -> handle(r.text)
      is LtWhisper.Result.Silence -> {
        state = State.READY
        quietNoInput("Groq Whisper: empty")
      }
      is LtWhisper.Result.Fail -> {
        state = State.READY
        problem(R.string.lt_stt_groq_fail, "Groq Whisper: ${r.why}")
      }
    }
    return true
  }

  // ── public actions ───────────────────────────────────────────────────

  fun lang(): String = s.lang.ifBlank {
    if (Locale.getDefault().language == "ar") "ar-AE" else "en-US"
  }

  fun busy(): Boolean = state != State.READY

  /** One voice turn; a busy controller is stopped instead. */
  fun talk(again: Boolean = false) {
    // The talk action doubles as stop while a turn is running.
    if (busy()) { stop(); return }
    if (act.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      askMic(); return
    }
    micDenied = false
    announce = null
    // state is reset to READY between listening and handle. A result arriving after stop() still
    // runs the turn.
    job = launch {
      state = State.LISTENING
      val heard = ears.listen(lang())
      state = State.READY
      when (heard) {
        is LightningEars.Heard.Text -> handle(heard.text)
        is LightningEars.Heard.Unavailable -> if (!again && !whisper(null)) heardError(6)
        is LightningEars.Heard.Error ->
          if (!whisperFallback() || !whisper(sttName(heard.code))) heardError(heard.code)
      }
    }
  }

  fun autoTalk() { launch { talk() } }

  fun selfTest() {
    if (busy()) return
    announce = null
    job = launch { testEspeak() }
  }

  fun send(text: String) {
    // Input is trimmed and capped at 500 characters. Blank input, or input while busy, is dropped
    // silently.
    val line = text.trim().take(500)
    if (line.isEmpty() || busy()) return
    LtUserIntent.userSaid(line)
    announce = null
    job = launch { handle(line) }
  }

  fun stop() {
    // Every output source is halted. The pending confirm is answered false so askConfirm returns
    // at once, and the state is reset last.
    job?.cancel()
    ears.cancel()
    voice.stop()
    sfx.stop()
    LtGames.reset()
    confirmAnswer?.complete(false)
    LtRealSounds.stopAll("Lightning chat stopped")
    state = State.READY
    partial = ""
  }

  /** Confirm/deny for a tool call waiting on the user. */
  fun answerConfirm(go: Boolean) { confirmAnswer?.complete(go) }

  /** Clears the chat and its memory; the conversation starts fresh. */
  fun clear() {
    // stop() comes first so no running turn writes into the cleared transcript.
    stop()
    tools.clearWhich()
    lines.clear()
    geminiBrain.clear()
    openAiBrain.clear()
    groqChat.clear()
    conv = LtHistory.start("chat")
    pendingCtx = null
  }

  /** The conversation-history overlay's actions. */
  fun openConversation(c: LtHistory.Conv) {
    // clear() resets pendingCtx, so the context is set again from the opened conversation.
    clear()
    conv = c
    c.msgs.forEach { m -> lines += Line(you = m.you, text = m.text) }
    pendingCtx = LtHistory.context(c)
    announce = act.getString(R.string.lt_hist_opened, c.title)
  }
  fun newConversation() {
    clear()
    // Also makes the voice chat service start a new conversation.
    VoiceChatService.forceNewVoiceConv()
    announce = act.getString(R.string.lt_hist_new_done)
    AssistLog.mark("chat_new reason=button")
  }

  fun deleteConversation(c: LtHistory.Conv) {
    LtHistory.delete(act, c.id)
    // Deleting the open conversation also clears the screen.
    if (conv.id == c.id) clear()
    announce = act.getString(R.string.lt_hist_deleted, c.title)
  }

  /** Switches to the conversation shared with the voice chat service, unless it went idle. */
  fun reuseAssistChat() {
    val id = VoiceChatService.sharedVoiceConvId ?: return
    // The 30-minute idle limit is kept when the setting cannot be read. A limit or timestamp of 0
    // disables the idle check. Example: with 30 minutes, a conversation last used 40 minutes ago
    // is not reused.
    var idleMs = 1800000L
    try {
      idleMs = s.chatIdleMs()
    } catch (_: Exception) {
    }
    val at = VoiceChatService.sharedVoiceConvAt
    if (idleMs > 0L && at > 0L && System.currentTimeMillis() - at >= idleMs) return
    // Nothing changes when the conversation is already open or cannot be loaded.
    if (conv.id == id) return
    var loaded: LtHistory.Conv? = null
    try {
      loaded = LtHistory.load(act, id)
    } catch (_: Exception) {
    }
    if (loaded == null) return
    clear()
    conv = loaded
    loaded.msgs.forEach { m -> lines += Line(you = m.you, text = m.text) }
    pendingCtx = LtHistory.context(loaded)
    AssistLog.mark("chat_reuse id=" + id.takeLast(8) + " turns=" + loaded.msgs.size)
  }

  /** The microphone permission request result. */
  fun onMicResult(granted: Boolean) {
    // On denial micDenied is set, which also blocks the automatic game relisten in handle().
    if (granted) { micDenied = false; talk()
    } else { micDenied = true; problem(R.string.lt_mic_denied, "RECORD_AUDIO denied") }
  }

  /** The system speech-to-text screen returned. */
  fun onSystemStt(resultCode: Int, data: Intent?) {
    val text = try {
      // The recognizer results extra. Only the first result is used.
      data?.getStringArrayListExtra("android.speech.extra.RESULTS")?.firstOrNull()?.trim()
    } catch (_: Exception) {
      null
    } ?: ""
    if (text.isNotEmpty()) {
      send(text)
    } else if (resultCode != 0) {
      quietNoInput("system speech screen: no text")
    }
  }

  fun openAppSettings() {
    try {
      act.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", act.packageName, null)),
      )
    } catch (e: Exception) {
      fail("app settings", e)
    }
  }

  /** Opens a web source of a reply; only http(s) links are followed. */
  fun openSource(uri: String) {
    // Other schemes are ignored. NEW_TASK is added to the view intent.
    if (!uri.startsWith("https://") && !uri.startsWith("http://")) return
    try {
      act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
      fail("open source", e)
    }
  }

  fun providerName(p: LtProviders.P = s.provider): String = str(
    when (p) {
      LtProviders.P.GEMINI -> R.string.lt_p_gemini
      LtProviders.P.OPENAI -> R.string.lt_p_openai
      LtProviders.P.GROQ -> R.string.lt_p_groq
    },
  )

  fun editionName(e: LtEdition = s.edition): String = str(
    when (e) {
      LtEdition.LOCAL -> R.string.lt_ed_local
      LtEdition.ADVANCED -> R.string.lt_ed_advanced
      LtEdition.HYBRID -> R.string.lt_ed_hybrid
    },
  )

  // Unknown ids show the automatic-voice label.
  fun engineName(id: String): String = str(
    when (id) {
      "eleven" -> R.string.lt_voice_eleven
      "espeak" -> R.string.lt_voice_espeak
      "gemini" -> R.string.lt_eng_gemini
      "sherpa" -> R.string.lt_eng_sherpa
      "cartesia" -> R.string.lt_eng_cartesia
      "phone" -> R.string.lt_voice_phone
      else -> R.string.lt_voice_auto
    },
  )

  // Model loading runs on IO.
  suspend fun loadModels(key: String) = withContext(Dispatchers.IO) { LoadModelsTask(this@LightningController, key)() }

  suspend fun loadVoices(key: String) = withContext(Dispatchers.IO) { voice.elevenVoices(key) }

  suspend fun testEleven(key: String): String {
    val (message, voices) = loadVoices(key)
    if (voices.isEmpty()) return message
    val src = voice.speak("Lightning AI")
    // Success requires the sample to be played by ElevenLabs or the reader. Any other engine
    // counts as a failure.
    return if (src == LightningVoice.Source.ELEVEN || src == LightningVoice.Source.READER)
      act.getString(R.string.lt_test_ok, voices.size.toString())
    else act.getString(R.string.lt_test_fail, voice.lastError?.let { errText(it) }.orEmpty())
  }

  // Logs eSpeak's first-audio time on success and speaks an error when it is unavailable.
  suspend fun testEspeak() {
    val line = act.getString(R.string.lt_espeak_sample)
    lines += Line(you = false, text = line)
    state = State.SPEAKING
    val ok = voice.espeakOnly(line)
    state = State.READY
    note(if (ok) "eSpeak NG: first audio ${LtEspeak.lastFirstAudioMs} ms" else "eSpeak NG unavailable")
    if (!ok) problem(R.string.lt_espeak_unavailable, "eSpeak NG")
  }

  suspend fun testEngine(brand: String): String {
    // Current speech and sounds stop first so the sample plays alone.
    voice.stop()
    sfx.stop()
    val sample = act.getString(R.string.lt_tts_sample)
    state = State.SPEAKING
    // SPEAKING lasts only as long as the sample, and READY is restored even if it throws.
    val ok = try { voice.engineOnly(brand, sample) } finally { state = State.READY }
    val name = LtTts.engine(brand)?.brand ?: brand
    if (ok) {
      return act.getString(R.string.lt_eng_test_ok, name, voice.lastFirstAudioMs.coerceAtLeast(0L))
    }
    val reason = voice.lastError?.let { errText(it) } ?: "?"
    note("Test $brand: ${voice.lastError?.message ?: "?"}")
    val spoken = act.getString(R.string.lt_eng_test_fail, name, reason)
    state = State.SPEAKING
    // With a screen reader running the failure is left to it instead of spoken here.
    if (SayOnce.screenReaderOn(act)) {
      state = State.READY
      return spoken
    }
    try { voice.phoneOnly(spoken) } finally { state = State.READY }
    return spoken
  }

  fun warmVoice() {
    // The job is not stored, so stop() does not cancel warming.
    act.lifecycleScope.launch(guard) { voice.warm() }
  }

  // stop() runs first, then the barge detector, whose errors are ignored, and finally the voice is
  // released.
  fun release() { stop(); try { vBarge.stop() } catch (_: Exception) {}; voice.release() }
}

/** The controller's reaction to an uncaught coroutine error, for the UI thread. */
internal fun guardRunnable(c: LightningController, e: Throwable) = Runnable { c.fail("coroutine", e) }
