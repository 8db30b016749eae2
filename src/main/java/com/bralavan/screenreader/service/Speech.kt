package com.bralavan.screenreader.service

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import com.bralavan.screenreader.core.Core
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * Text-to-speech for the reader. Speech goes to the platform TextToSpeech
 * on a dedicated thread, or to an in-process synthesizer when one is
 * enabled and working. Earcons are queued through the engine ahead of the
 * words, and transient audio focus is held while speech is audible and
 * released once it has gone idle.
 */
class Speech(private val context: Context) {
  init {
    ReaderSignal.init(context)
  }

  @Volatile private var tts: TextToSpeech? = null

  @Volatile var ready = false
    private set
  @Volatile private var readyChimed = false

  @Volatile var dupLegacy = false

  /** Watchdog: text started but no onStart in time → engine wedged. */
  @Volatile private var startedGen = 0
  @Volatile private var wdGen = 0
  @Volatile var reinits = 0
    private set
  @Volatile private var lastReinit = 0L
  /** Time the most recent speak call returned; cleared once audio starts. */
  @Volatile private var lastCallNs = 0L

  @Volatile var inproc: InProcTts? = null
  @Volatile var muted = false
  @Volatile var initMs = -1L
    private set
  @Volatile var engineName = ""
    private set
  @Volatile private var channel = AudioChannel.ACCESSIBILITY
  /** "auto" (from device locale) | "system" (let the engine pick) |
   *  "ar" | "en". */
  @Volatile private var langMode = "auto"
  @Volatile private var lang = "" // "ar" or "en" currently set
  private var params = Bundle()
  private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private var focusReq: AudioFocusRequest? = null
  @Volatile private var focusHeld = false
  @Volatile private var focusDenyLogged = false
  private val main = Handler(Looper.getMainLooper())
  private var enginePkg = ""
  @Volatile private var split = true
  /** Bumped by every flushing speak; a legacy delayed stop only runs if no
   *  newer flush came in meanwhile. */
  private val speakSeq = AtomicLong()
  private val stopGate = StopGate()
  @Volatile private var pending: String? = null
  /** Polite ids of speaks posted to the speech thread and not yet handled. */
  private val queuedPolite = ArrayList<Int>()
  /** Last (hash, time) enqueued: drops the same words delivered twice
   *  within 300 ms. */
  @Volatile private var lastSpeakHash = 0
  @Volatile private var lastSpeakAt = 0L
  @Volatile private var pAr: Bundle? = null
  @Volatile private var pEn: Bundle? = null
  @Volatile private var pCur: Bundle? = null
  /** Dedicated speech thread: the enqueue binder call and the chunk split
   *  run here, not on the caller's thread. */
  private val ttsThread = HandlerThread("fsr-tts", Process.THREAD_PRIORITY_URGENT_DISPLAY).apply { start() }
  private val taskHandler = object : Handler(ttsThread.looper) {
    override fun handleMessage(m: Message) {
      val t0 = System.nanoTime()
      when (m.what) {
        M_SPEAK -> {
          val a1 = m.arg1
          taskName = if ((a1 and 1) != 0) "speak" else "queued speak"
          // Unpack the speak message's arg1: bit 0 is flush, bits 1-16 are chunkAt, bits 17-20 are
          // langTag, bits 21-27 hold earcon + 1 (so 0 decodes to -1, no earcon), and bit 28
          // becomes the last argument. For example, a flushing speak with chunkAt 50, langTag 2
          // and earcon 3 packs to 1 | (50 shl 1) | (2 shl 17) | (4 shl 21).
          val pol = m.arg2
          if (pol < FEEDBACK_POLITE || synchronized(queuedPolite) { queuedPolite.remove(pol) })
            doSpeak((m.obj as String), (a1 and 1) != 0, m.arg2, (a1 ushr 1) and 0xFFFF, (a1 ushr 17) and 0xF, ((a1 ushr 21) and 0x7F) - 1, (a1 ushr 28) and 1 != 0)
        }
        M_STOP -> {
          taskName = "stop()"
          doStop()
        }
      }
      val t1 = System.nanoTime()
      lastTaskMs = (t1 - t0) / 1000000
      lastTaskEnd = t1
      lastTask = taskName
    }
  }
  /** Side work off the speech thread: watchdog, stops, earcon loading and
   *  audio focus. */
  private val sideThread = HandlerThread("fsr-tts-side", Process.THREAD_PRIORITY_URGENT_DISPLAY).apply { start() }
  private val side = Handler(sideThread.looper)

  init {
    // Raise the speech thread to audio priority; fall back if refused.
    taskHandler.post {
      try {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
      } catch (_: Throwable) {
        try {
          Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        } catch (_: Throwable) {
        }
      }
    }
  }

  fun isSpeaking(): Boolean =
    try {
      tts?.isSpeaking == true
    } catch (_: Throwable) {
      false
    }

  private val takeFocusR = SpeechRunnable(this, 1)
  private val releaseIfIdle = SpeechRunnable(this, 2)

  /** Latest earcon files, replayed after every engine rebuild: a fresh
   *  TextToSpeech has no earcons until they are added again. */
  @Volatile private var lastEarconFiles: Array<File?>? = null

  /** Per-utterance callbacks; the engine fires these on its own binder
   *  threads. */
  private val progress = object : UtteranceProgressListener() {
    /** Idle -> schedule focus release after a delay. */
    private fun idle() {
      ReaderSignal.stopped()
      PerfLog.utteranceEnded()
      if (focusHeld) {
        side.removeCallbacks(releaseIfIdle)
        // Each idle restarts a 5 s timer, and release only happens if the engine is still not
        // speaking when it fires.
        side.postDelayed(releaseIfIdle, 5_000)
      }
    }

    /** Safe to call repeatedly for one utterance: the engine can hand
     *  back several non-empty buffers per speak(). */
    private fun markAudible(
      utteranceId: String?,
      via: String,
    ) {
      // Recording the watchdog generation here lets watchdogFire see that this utterance started.
      startedGen = wdGen
      // Warm utterances and null ids never take focus or report timing.
      if (utteranceId == WARM || utteranceId == null) return
      StallLog.started()
      PerfLog.audible(via)
      // lastCallNs is cleared on the first audible callback, so the send-to-audio latency is
      // reported once per speak even though this can run several times.
      lastCallNs.let {
        if (it != 0L) {
          lastCallNs = 0L
          Core.speechTiming(-1, 0, (System.nanoTime() - it) / 1000)
        }
      }
      if (channel.needsFocus) {
        // Audible speech cancels a pending release and takes focus.
        side.removeCallbacks(releaseIfIdle)
        side.post(takeFocusR)
      }
      // "r<n>": an expected speech has started.
      if (utteranceId.startsWith(EXPECT)) {
        // An "r<n>" id reports start for n; a non-numeric suffix is ignored.
        utteranceId.substring(1).toIntOrNull()?.let { Core.speechStarted(it) }
      }
    }

    private fun politeDone(utteranceId: String?) {
      // A "p<n>" id reports completion for n on done, stop or error.
      if (utteranceId != null && utteranceId.length > 1 && utteranceId[0] == 'p') {
        utteranceId.substring(1).toIntOrNull()?.let { Core.speechDone(it) }
      }
    }

    override fun onStart(utteranceId: String?) {
      markAudible(utteranceId, "onStart")
    }

    override fun onStop(
      utteranceId: String?,
      interrupted: Boolean,
    ) {
      idle()
      politeDone(utteranceId)
    }

    override fun onDone(utteranceId: String?) {
      idle()
      politeDone(utteranceId)
    }

    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
      idle()
      politeDone(utteranceId)
    }

    override fun onError(
      utteranceId: String?,
      errorCode: Int,
    ) {
      idle()
      politeDone(utteranceId)
      // Only fatal error codes rebuild the engine, and shouldReinit rate-limits rebuilds against
      // lastReinit.
      if (SpeechWatch.fatal(errorCode)) {
        val now = SystemClock.elapsedRealtime()
        if (SpeechWatch.shouldReinit(now, lastReinit)) {
          lastReinit = now
          reinits++
          Log.w(TAG, "engine error $errorCode: re-init")
          // The rebuild runs on the side thread, not the engine's binder thread.
          side.post(SpeechRunnable(this@Speech, 3))
        }
      }
    }

    override fun onBeginSynthesis(
      utteranceId: String?,
      sampleRateInHz: Int,
      audioFormat: Int,
      channelCount: Int,
    ) {
      markAudible(utteranceId, "beginSynth")
      ReaderSignal.begin(sampleRateInHz, audioFormat, channelCount)
    }

    override fun onAudioAvailable(
      utteranceId: String?,
      audio: ByteArray?,
    ) {
      if (audio != null && audio.isNotEmpty()) {
        markAudible(utteranceId, "audioAvail")
      }
      ReaderSignal.audio(utteranceId, audio)
    }
  }

  fun setEarcons(files: Array<File?>) {
    // addEarcon runs on the side thread.
    side.post { loadEarconsTask(files) }
    // The file list is kept so init() can replay it; a new TextToSpeech has no earcons.
    lastEarconFiles = files
  }

  /**
   * Queue an earcon to be played through the engine just ahead of the next
   * flushing speak. Returns true when it was queued; false means the caller
   * should fall back to another beep (earcons off, muted, missing index, no
   * engine, or the in-process synthesizer is active).
   *
   * @param earcon earcon index to play
   * @param vol relative volume 0..1
   */
  fun queueEarcon(
    earcon: Int,
    vol: Float,
  ): Boolean {
    // The earcon must have loaded successfully into the current engine; earconOk is filled by
    // loadEarconsTask.
    if (!Core.hot(4, true) || muted || earcon < 0 || earcon >= earconOk.size || !earconOk[earcon] || tts == null || !ready) return false
    if (inproc?.ok == true) return false
    slot.put(earcon, vol)
    return true
  }

  private val slot = TtsEarconSlot()
  private val earconParams = Bundle()
  private val earconOk = BooleanArray(128)

  private fun earconName(earcon: Int): String = "[fsr$earcon]"

  /** Play the given earcon at flush priority; true when the engine accepted
   *  it, so the words that follow must be queued behind it. */
  private fun flushEarcon(engine: TextToSpeech, earcon: Int): Boolean {
    earconParams.clear()
    earconParams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, channel.stream)
    earconParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, slot.vol.coerceIn(0f, 1f))
    return engine.playEarcon(earconName(earcon), TextToSpeech.QUEUE_FLUSH, earconParams, EARCON) == TextToSpeech.SUCCESS
  }

  fun applyStopGrace() {
    stopGraceLegacy = Core.flag("stop_grace_16")
    legacyStop = Core.flag("stop_order_legacy")
    dupLegacy = Core.flag("dup101_legacy")
  }
  @Volatile private var stopGraceLegacy = false
  @Volatile private var legacyStop = false

  /** Re-apply settings; a changed engine package rebuilds the engine. */
  fun apply() {
    val engine = tts ?: return
    // A changed engine package rebuilds the engine instead of re-applying settings.
    Core.get("speech_engine").let { if (it != enginePkg) return init() }
    try {
      applyTo(engine)
    } catch (t: Throwable) {
      Log.w(TAG, "apply", t)
    }
  }

  private fun applyTo(engine: TextToSpeech) {
    AudioChannel.migrateMedia()
    channel = AudioChannel.of(Core.get("speech_channel"))
    engine.setAudioAttributes(channel.attributes(true))
    params =
      Bundle().apply {
        putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, channel.stream)
      }
    engine.setSpeechRate(Core.int_("speech_rate", 100) / 100f)
    engine.setPitch(Core.int_("speech_pitch", 100) / 100f)
    val want = Core.get("speech_lang").ifBlank { "auto" }
    langMode = want
    // lang is cleared so the setLang below cannot short-circuit on a stale value.
    lang = ""
    // Pre-resolved per-language params: in auto mode the speak path swaps
    // these Bundles instead of calling setLanguage().
    pAr = null
    pEn = null
    pCur = null
    // Per-language Bundles are built only in auto mode without the legacy flag, and only if both
    // languages resolve.
    if (want == "auto" && !Core.flag("lang_switch_legacy")) {
      val ar = voiceParams(engine, Locale("ar"), params)
      val en = voiceParams(engine, Locale.ENGLISH, params)
      // Both or neither.
      if (ar != null && en != null) {
        pAr = ar
        pEn = en
      }
      lang = ""
    }
    when (want) {
      "system" -> {
        lang = "system"
        engine.setLanguage(Locale.getDefault())
      }
      "en" -> setLang(engine, EN)
      "ar" -> setLang(engine, AR)
      else -> setLang(engine, if (Locale.getDefault().language == "ar") AR else EN)
    }
    if (!channel.needsFocus) releaseFocus()
    split = Core.get("speech_split") != "0"
  }

  private fun voiceParams(
    engine: TextToSpeech,
    locale: Locale,
    base: Bundle,
  ): Bundle? =
    // Resolve the engine's voice for the locale and copy it into params.
    try {
      val rc = engine.setLanguage(locale)
      // A negative setLanguage result means the locale is unsupported, so no voice is taken.
      val v: Voice? = if (rc >= 0) engine.voice else null
      val name = v?.name
      if (name == null || v == null || name.isBlank()) {
        null
      } else {
        Bundle(base).apply {
          val vl = v.locale
          putString("voiceName", name)
          putString("language", LangParams.iso3Lang(vl))
          putString("country", LangParams.iso3Country(vl))
          putString("variant", vl?.variant.orEmpty())
        }
      }
    } catch (_: Throwable) {
      null
    }

  fun fastLang() = pAr != null && pEn != null

  fun engines(): List<TextToSpeech.EngineInfo> =
    try {
      tts?.engines ?: emptyList()
    } catch (_: Throwable) {
      emptyList()
    }

  fun stopGate(): StopGate = stopGate

  @Synchronized
  fun init() {
    val oldEngine = tts
    // tts is cleared before shutdown, so callbacks from the old engine fail the identity check and
    // speaks are held in pending.
    tts = null
    ready = false
    lang = ""
    if (oldEngine != null) {
      try {
        oldEngine.shutdown()
      } catch (_: Throwable) {
      }
    }
    val t0 = SystemClock.elapsedRealtime()
    enginePkg = Core.get("speech_engine")
    val pkg = enginePkg.ifBlank { null }
    var created: TextToSpeech? = null
    created =
      TextToSpeech(context.applicationContext, TextToSpeech.OnInitListener { status ->
        val engine = created ?: return@OnInitListener
        // A later init() replaced this engine.
        if (engine !== tts) return@OnInitListener
        if (status == TextToSpeech.SUCCESS) {
          try {
            // Listener first: the warm utterance's callbacks must be
            // observable.
            engine.setOnUtteranceProgressListener(progress)
            engineName = engine.defaultEngine ?: ""
            applyTo(engine)
            warmOn(engine, TextToSpeech.QUEUE_FLUSH)
          } catch (t: Throwable) {
            Log.w(TAG, "setup", t)
          }
          initMs = SystemClock.elapsedRealtime() - t0
          // ready is set even when setup threw, so a failed applyTo still leaves the engine usable
          // with defaults.
          ready = true
          applyStopGrace()
          // Replay the earcons on the new engine.
          lastEarconFiles?.let { setEarcons(it) }
          if (!readyChimed) {
            readyChimed = true
            ReaderService.instance?.let { svc ->
              svc.walker.postDelayed({ svc.sounds.event(34) }, 0)
            }
          }
          // Text that arrived before the engine was ready is spoken once as a flush.
          pending?.let {
            pending = null
            speak(it, flush = true)
          }
        } else {
          ReaderService.instance?.sounds?.event(35)
        }
      }, pkg)
    tts = created
  }

  fun speak(
    text: String,
    flush: Boolean,
    polite: Int = 0,
    chunkAt: Int = 0,
    langTag: Int = 0,
  ) {
    val isP = polite >= FEEDBACK_POLITE
    PerfLog.speakAsked()
    if (muted) {
      if (flush) stopNow()
      if (isP) Core.speechDone(polite)
      return
    }
    // An active in-process synthesizer takes plain and polite speech itself; expected speech still
    // goes to the engine after an optional stop.
    inproc?.takeIf { it.ok }?.let {
      if (polite == 0 || isP) {
        it.speak(text, langTag == 1 || (langTag == 0 && lang == AR))
        if (flush) stopNow()
        if (isP) Core.speechDone(polite)
        return
      }
      if (flush) it.stop()
    }
    // Before the engine is ready, only the latest text is kept; polite callers are released at
    // once.
    if (tts == null || !ready) {
      pending = text
      if (isP) Core.speechDone(polite)
      return
    }
    // slot.take() yields the queued earcon or -1; adding 1 keeps "none" as 0 inside the 7-bit
    // field.
    val a1 = if (flush) slot.take() + 1 else 0 // earcon index + 1, 7 bits
    val a2 = if (!flush && !legacyStop && stopGate.isPending()) {
        P_STALE
      } else {
        0
      }
    // The fields are masked to the widths the handler decodes. chunkAt is clamped to 0..65535
    // because it must fit in 16 bits without spilling into langTag.
    val msg = taskMessage(M_SPEAK, (chunkAt.coerceIn(0, 65535) shl 1) or (if (flush) 1 else 0) or ((langTag and 0xF) shl 17) or ((a1 and 0x7F) shl 21) or a2, polite, text)
    // A flush bumps speakSeq first, so an older legacy delayed stop sees a changed generation and
    // skips itself.
    if (flush) {
      speakSeq.incrementAndGet()
      // The flush then cancels a pending gated stop and drops any stop already posted on the side
      // thread. Without this, the stop could cut off the words that were just queued.
      stopGate.cancelByFlush()
      side.removeCallbacksAndMessages(STOP_TOKEN)
      // Queued speaks are discarded and this one jumps to the front, so a flush never waits behind
      // stale queued text.
      dropQueuedSpeaks()
      if (isP) synchronized(queuedPolite) { queuedPolite.add(polite) }
      taskHandler.sendMessageAtFrontOfQueue(msg)
    } else {
      if (isP) synchronized(queuedPolite) { queuedPolite.add(polite) }
      taskHandler.sendMessage(msg)
    }
    sentAt[sentIdx and 63] = System.nanoTime()
    sentIdx++
  }

  private val sentAt = LongArray(64)
  private var sentIdx = 0

  /** Drop queued speaks and release their polite callers. */
  private fun dropQueuedSpeaks() {
    val dropped = synchronized(queuedPolite) {
      taskHandler.removeMessages(M_SPEAK)
      queuedPolite.toList().also { queuedPolite.clear() }
    }
    for (p in dropped) Core.speechDone(p)
  }

  private fun setLang(
    engine: TextToSpeech,
    tag: String,
  ) {
    // Skipping an unchanged language avoids a setLanguage binder call on every speak.
    if (lang == tag) return
    try {
      engine.setLanguage(if (tag == AR) Locale("ar") else Locale.ENGLISH)
    } catch (_: Throwable) {
    }
    lang = tag
  }

  /** Speak silent utterances so the engine is ready, including with each
   *  per-language Bundle. */
  private fun warmOn(
    engine: TextToSpeech,
    queueMode: Int,
  ) {
    engine.speak(
      " ",
      queueMode,
      Bundle().apply {
        putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0f)
        putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, channel.stream)
      },
      WARM,
    )
    val ar = pAr
    val en = pEn
    if (ar != null && en != null) {
      for (p in arrayOf(ar, en)) {
        engine.speak(
          " ",
          TextToSpeech.QUEUE_ADD,
          Bundle(p).apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0f) },
          WARM,
        )
      }
    }
  }

  private fun armWatchdog(
    text: String,
    polite: Int,
    chunkAt: Int,
    langTag: Int,
  ) {
    wdGen++
    val token = wdGen
    side.postDelayed({ watchdogFire(token, text) }, WD_MS)
  }

  fun stopNow() {
    // A stop drops pending text and any flushed earcon, and invalidates the watchdog before
    // scheduling the engine stop.
    pending = null
    slot.clear() // don't let a flushed earcon leak into the next speak
    wdGen++ // invalidate a pending watchdog
    dropQueuedSpeaks() // drop queued speaks behind the stop
    val gen = speakSeq.get()
    // The engine stop runs on the side thread, keyed by STOP_TOKEN.
    side.removeCallbacksAndMessages(STOP_TOKEN)
    val grace = if (stopGraceLegacy) STOP_GRACE_LEGACY_MS else STOP_GRACE_MS
    if (legacyStop) {
      // The legacy path stops only if no flushing speak arrived within the grace delay.
      side.postAtTime({ stopNowIfCurrent(gen) }, STOP_TOKEN, SystemClock.uptimeMillis() + grace)
      return
    }
    // The gate is marked pending before the stop task is posted, so speaks handled in between see
    // it.
    stopGate.request()
    side.postAtTime(SpeechRunnable(this, 0), STOP_TOKEN, SystemClock.uptimeMillis() + grace)
  }

  fun warm() {
    val engine = tts ?: return
    if (ready && !isSpeaking()) {
      try {
        warmOn(engine, TextToSpeech.QUEUE_ADD)
      } catch (_: Throwable) {
      }
    }
  }

  private fun taskMessage(
    w: Int,
    a1: Int,
    a2: Int,
    o: Any?,
  ) = Message.obtain(taskHandler, w, a1, a2, o)

  @Volatile private var lastTask = ""
  @Volatile private var lastTaskMs = 0L
  @Volatile private var lastTaskEnd = 0L
  private var taskName = ""
  private val maxInput by lazy { try { TextToSpeech.getMaxSpeechInputLength() } catch (_: Throwable) { 4000 } }

  private fun doSpeak(text: String, flush: Boolean, polite: Int, chunkAt: Int, langTag: Int, earcon: Int = -1, newActivation: Boolean = false) {
    val engine = tts ?: return
    val tStart = System.nanoTime()
    // How long the words waited between speak() and this thread.
    val tQueued = sentAt[(sentIdx - 1) and 63]
    val wait = (tStart - tQueued)
    val note = if (flush && wait > HOP_NOTE_NS) {
      // Either the thread was still busy with its last task, or it was not
      // scheduled at all.
      if (lastTaskEnd > tStart - wait) "$lastTask $lastTaskMs ms" else "thread not scheduled (no task running)"
    } else {
      null
    }
    var params = this.params
    val langT0 = System.nanoTime()
    if (langMode == "auto") {
      val ar = pAr
      val en = pEn
      if (ar != null && en != null) {
        // In auto mode with both Bundles resolved, the language switches by swapping params
        // instead of calling setLanguage(). pCur records the Bundle in use, so a repeat pick is
        // not logged as a switch.
        LangParams.pick(langTag, ar, en, pCur)?.let { chosen ->
          if (chosen !== pCur) PerfLog.langSwitch(System.nanoTime() - langT0, true) // only a real switch
          pCur = chosen
          lang = if (chosen === ar) AR else EN
          params = chosen
        }
      } else {
        val before = lang
        when (langTag) {
          1 -> setLang(engine, AR)
          2 -> setLang(engine, EN)
        }
        // A change away from an empty lang is the first setting, not a switch, so it is not
        // logged.
        if (lang != before && before != "") {
          PerfLog.langSwitch(System.nanoTime() - langT0, false)
          taskName = "setLanguage($lang) + $taskName"
        }
      }
    }
    val isP = polite >= FEEDBACK_POLITE
    try {
      val nowMs = SystemClock.elapsedRealtime()
      val sig = text.hashCode()
      // The same text hash within 300 ms is dropped. A flush is only let through when a gesture
      // happened after the last speak, unless dupLegacy forces the old dropping.
      if (sig == lastSpeakHash && (nowMs - lastSpeakAt) < 300 && (!flush || (PerfLog.lastGestureMs <= lastSpeakAt || dupLegacy))) {
        if (isP) Core.speechDone(polite)
        PerfLog.dropped("same words within 300 ms")
        return // a gesture after the last speak lets a flush through
      }
      lastSpeakHash = sig
      lastSpeakAt = nowMs
      val id = if (isP) POLITE + polite else if (polite > 0) EXPECT + polite else UTT

      val argsAt = System.nanoTime()
      var stale = false
      // While a stop is pending, only a new activation's queued speak goes
      // through (stopping the engine inline first); anything else is stale.
      if (!legacyStop) {
        // The check and the send run under the gate's lock, so a stop cannot slip in between
        // deciding the speak is current and handing it to the engine.
        synchronized(stopGate.lockObj()) {
          if (stopGate.isPending()) {
            // While a stop is pending, flushes and plain queued speaks are marked stale and never
            // sent. Only a new activation's queued speak goes through, after stopping the engine
            // inline once.
            if (flush || !newActivation) {
              stopGate.markStale()
              stale = true
            } else if (stopGate.takeInline()) {
              stopBinder(engine)
            }
          }
          if (!stale) {
            send(engine, text, flush, earcon, isP, chunkAt, params, id)
          }
        }
      } else {
        send(engine, text, flush, earcon, isP, chunkAt, params, id)
      }
      if (stale) {
        // The hash is cleared so a stale speak does not suppress the same words when they arrive
        // again right after.
        lastSpeakHash = 0
        // Polite callers are always told the speech is done, even when nothing was spoken, so they
        // do not wait forever.
        if (isP) Core.speechDone(polite)
        return
      }
      val sentNs = System.nanoTime()
      val binderNs = sentNs - argsAt
      PerfLog.binderUs(binderNs / 1000)
      // Only short flushed texts arm the watchdog; longer texts may take longer to reach first
      // audio.
      if (flush && text.length <= WATCHDOG_MAX_CHARS) armWatchdog(text, polite, chunkAt, langTag)
      lastCallNs = sentNs
      Core.speechTiming(binderNs / 1000, wait.coerceAtLeast(0L) / 1000, -1)
      if (flush) StallLog.called(binderNs / 1000, wait.coerceAtLeast(0L) / 1000, note)

    } catch (t: Throwable) {
      Log.w(TAG, "speak", t)
    }
  }

  private fun send(engine: TextToSpeech,
    text: String,
    flush: Boolean,
    earcon: Int,
    polite: Boolean,
    chunkAt: Int,
    params: Bundle,
    id: String,) {
    // Once an earcon was flushed, the words queue behind it.
    val after = if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
    val mode = if (flush && earcon >= 0) {
      // When the earcon is accepted, it holds the flush and the words are added behind it;
      // otherwise the words flush by themselves.
      if (flushEarcon(engine, earcon)) TextToSpeech.QUEUE_ADD else after
    } else {
      after
    }
    // Long text, or a requested split point, is spoken in chunks.
    val chunks = if (text.length <= 180 && !(split && chunkAt in 1 until text.length)) {
      null
    } else {
      SpeechChunks.split(
        text,
        maxInput,
        if (split) chunkAt else 0,
      )
    }
    PerfLog.speakCalled(flush)
    if (chunks == null || chunks.size <= 1) {
      engine.speak(text, mode, params, id)
    } else if (polite) {
      engine.speak(chunks[0], mode, params, UTT)
      for (i in 1 until chunks.size) engine.speak(chunks[i], TextToSpeech.QUEUE_ADD, params, if (i == chunks.lastIndex) id else UTT)
    } else {
      engine.speak(chunks[0], mode, params, id)
      for (i in 1 until chunks.size) engine.speak(chunks[i], TextToSpeech.QUEUE_ADD, params, UTT)
    }
    ReaderSignal.text(text)
  }

  /** Start or shut down the in-process synthesizer per the "inproc_tts"
   *  setting. */
  fun applyInproc() {
    // Only the exact value "1" enables the in-process synthesizer.
    val want = Core.get("inproc_tts") == "1"
    if (want && inproc == null) {
      inproc = InProcTts(context).also { it.start() }
    } else if (!want) {
      inproc?.shutdown()
      inproc = null
    }
  }

  fun shutdown() {
    inproc?.shutdown()
    inproc = null
    ready = false
    releaseFocus()
    try {
      tts?.shutdown()
    } catch (_: Throwable) {
    }
    tts = null
    ttsThread.quitSafely()
    sideThread.quitSafely()
  }

  fun stopBinder(engine: TextToSpeech) {
    try {
      engine.stop()
    } catch (_: Throwable) {
    }
  }

  private fun doStop() {
    try {
      val engine = tts ?: return
      // The engine is stopped only if it reports speaking.
      if (engine.isSpeaking) engine.stop()
    } catch (_: Throwable) {
    }
  }

  fun takeFocus() {
    if (!channel.needsFocus || focusHeld) return
    try {
      val req =
        AudioFocusRequest
          .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
          .setAudioAttributes(channel.attributes(true))
          .setWillPauseWhenDucked(false)
          .setOnAudioFocusChangeListener { }
          .build()
      focusReq = req
      val rc = audio.requestAudioFocus(req)
      // Focus counts as held only when granted. A delayed grant leaves it unheld, so a later
      // audible callback asks again.
      focusHeld = rc == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      // A denied request is logged once on API 37 and later.
      if (rc == AudioManager.AUDIOFOCUS_REQUEST_FAILED && Build.VERSION.SDK_INT >= 37 && !focusDenyLogged) {
        focusDenyLogged = true
        StallLog.note("audio focus FAILED on Android ${Build.VERSION.SDK_INT} (background audio hardening?)")
      }
    } catch (_: Throwable) {
    }
  }

  fun releaseFocus() {
    val req = focusReq ?: return
    try {
      audio.abandonAudioFocusRequest(req)
    } catch (_: Throwable) {
    }
    focusReq = null
    focusHeld = false
  }

  /** Legacy stop: only stops if no flushing speak came in since it was
   *  requested. */
  private fun stopNowIfCurrent(gen: Long) {
    if (speakSeq.get() != gen) return
    doStop()
    if (speakSeq.get() != gen) PerfLog.stopRaced()
  }

  /** A flushed speak never reported onStart within [WD_MS]: re-init the
   *  engine and speak the text again once it is ready. */
  private fun watchdogFire(token: Int, text: String) {
    // The watchdog does nothing if a newer speak or a stop bumped wdGen, if audio already started,
    // or if speech is muted.
    if (token != wdGen || startedGen >= token || muted) return
    val now = SystemClock.elapsedRealtime()
    if (!SpeechWatch.shouldReinit(now, lastReinit)) return
    lastReinit = now
    reinits++
    Log.w(TAG, "watchdog: no onStart in $WD_MS ms: re-init TTS and re-speak")
    init()
    // pending is set after init() returns. The new engine's init callback is asynchronous, so it
    // normally still finds this text.
    pending = text
  }

  fun loadEarconsTask(files: Array<File?>) {
    val engine = tts ?: return
    for (i in files.indices) {
      // Only the first 128 earcons fit earconOk; later files are ignored.
      if (i >= earconOk.size) break
      val okLoad = files[i]?.let { f ->
        try {
          engine.addEarcon(earconName(i), f) == TextToSpeech.SUCCESS
        } catch (_: Throwable) {
          false
        }
      } ?: false
      earconOk[i] = okLoad
    }
  }

  fun gateStopTask() {
    val engine = tts ?: return
    // If isSpeaking throws, it is treated as speaking so the stop still runs.
    val outcome = stopGate.runStop(
      { runCatching { engine.isSpeaking }.getOrDefault(true) },
      { stopBinder(engine) },
    )
    if (outcome == 2) PerfLog.stopLate()
  }

  companion object {
    private const val TAG = "FSR.Speech"
    private const val UTT = "u"
    private const val WARM = "w"
    private const val EARCON = "e"
    private const val EXPECT = "r"
    private const val POLITE = "p"
    // Polite ids start at 2^30.
    private const val FEEDBACK_POLITE = 0x40000000
    // Speak message flag: a stop was pending when the speak was queued.
    private const val P_STALE = 1 shl 28
    // Token for the stops posted on the side thread.
    private val STOP_TOKEN = Any()
    private const val AR = "ar"
    private const val EN = "en"
    private const val WD_MS = 800L
    private const val M_SPEAK = 1

    private const val M_STOP = 2
    /** Delay before a requested stop runs. */
    private const val STOP_GRACE_MS = 0L
    /** Stop delay used with the "stop_grace_16" flag. */
    private const val STOP_GRACE_LEGACY_MS = 16L
    /** Only flushed texts up to this length arm the watchdog. */
    private const val WATCHDOG_MAX_CHARS = 400
    /** A queue wait above this gets a stall note. */
    private const val HOP_NOTE_NS = 25_000_000L
  }
}
