package com.bralavan.screenreader.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The reader's own voice assistant: it listens for one question (the platform recogniser), asks
 * Gemini (the key and model saved in the fsr_lightning prefs) and speaks the reply. Live mode
 * listens again after each reply and keeps the conversation; chat mode answers one question.
 * Where Privarix Max is installed its Live and voice chat take over ([toggle] gives false).
 */
object Lightning {
    private const val TAG = "FSR.Lightning"
    private const val PREFS = "fsr_lightning"
    private const val DEFAULT_MODEL = "gemini-flash-latest"
    private const val TURNS = 12

    @Volatile var active = false
        private set

    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var ctx: Context? = null
    private var live = false
    private var gen = 0
    private val history = ArrayList<JSONObject>()

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun key(c: Context): String = prefs(c).getString("gemini_key", "").orEmpty().trim()

    fun model(c: Context): String = prefs(c).getString("gemini_model", "").orEmpty().trim().ifEmpty { DEFAULT_MODEL }

    /** Starts the assistant, or stops it when it runs; false when Privarix Max should do it instead. */
    fun toggle(svc: Context, live: Boolean, max: Boolean): Boolean {
        if (max) return false
        if (active) { stop(true); return true }
        if (key(svc).isBlank()) { say(svc.getString(R.string.lt_no_key)); return true }
        ctx = svc
        this.live = live
        history.clear()
        active = true
        listenNow()
        return true
    }

    @JvmStatic fun listenNow() {
        val c = ctx ?: return
        if (!active) return
        main.post {
            recognizer?.destroy()
            val r = try { SpeechRecognizer.createSpeechRecognizer(c) } catch (e: Throwable) { null }
            if (r == null) { stop(false); say(c.getString(R.string.lt_err_audio, "recognizer")); return@post }
            recognizer = r
            val g = gen
            r.setRecognitionListener(object : RecognitionListener {
                override fun onResults(results: Bundle?) {
                    val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                    if (g != gen || !active) return
                    if (text.isBlank()) { stop(true); return }
                    say(c.getString(R.string.lt_thinking))
                    Thread { queryGemini(0, text, c) }.start()
                }
                override fun onError(error: Int) {
                    if (g != gen || !active) return
                    if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) stop(true)
                    else { stop(false); say(c.getString(R.string.lt_err_audio, error.toString())) }
                }
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            say(c.getString(R.string.lt_listening))
            r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1))
        }
    }

    /** Asks Gemini [text] (with the conversation so far in live mode); the reply goes to [handleReply]. */
    @JvmStatic fun queryGemini(code: Int, text: String, service: Context) {
        val g = gen
        var rc = 0
        val reply = try {
            val turn = JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text", text)))
            val contents = JSONArray()
            synchronized(history) { if (live) history.forEach { contents.put(it) } }
            contents.put(turn)
            val conn = (URL("https://generativelanguage.googleapis.com/v1beta/models/" + model(service) + ":generateContent")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 30_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("x-goog-api-key", key(service))
            }
            try {
                conn.outputStream.use { it.write(JSONObject().put("contents", contents).toString().toByteArray(Charsets.UTF_8)) }
                rc = conn.responseCode
                if (rc !in 200..299) {
                    val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
                    service.getString(R.string.lt_err_http, rc.toString(), runCatching {
                        JSONObject(err).optJSONObject("error")?.optString("message")
                    }.getOrNull().orEmpty().take(200))
                } else {
                    val json = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
                    val parts = json.optJSONArray("candidates")?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")
                    val out = (0 until (parts?.length() ?: 0)).joinToString("") { parts!!.optJSONObject(it)?.optString("text").orEmpty() }.trim()
                    if (out.isNotEmpty()) synchronized(history) {
                        history.add(turn)
                        history.add(JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", out))))
                        while (history.size > TURNS * 2) history.removeAt(0)
                    }
                    out
                }
            } finally { conn.disconnect() }
        } catch (e: Exception) {
            Log.w(TAG, "gemini", e)
            rc = -1
            service.getString(R.string.lt_err_net2, e.message ?: e.javaClass.simpleName)
        }
        main.post { if (g == gen) handleReply(if (rc in 200..299) code else -1, reply, service) }
    }

    /** Speaks the reply; in live mode the assistant listens again once it is said. */
    @JvmStatic fun handleReply(code: Int, text: String, service: Context) {
        if (!active) return
        say(text)
        if (code < 0 || !live) { active = false; return }
        // The next question is listened for after the reply, roughly when it has been spoken.
        main.postDelayed(IntArgRunnable(gen, 3), 800L + text.length * 60L)
    }

    /** Listens again for the next question unless the assistant was stopped since [g]. */
    @JvmStatic fun relistenIfCurrent(g: Int) { if (g == gen && active) listenNow() }

    /** Ends listening and any pending reply; says so when [announce]. */
    fun stop(announce: Boolean) {
        val was = active
        active = false
        gen++
        main.post { recognizer?.let { try { it.cancel(); it.destroy() } catch (_: Throwable) {} }; recognizer = null }
        if (announce && was) ctx?.let { say(it.getString(R.string.lt_stop)) }
    }

    @JvmStatic fun stopSilently() = stop(false)

    @JvmStatic fun stopAndAnnounce() = stop(true)

    private fun say(text: String) = Core.speak(text, true, false)
}
