package com.privarix.app.lightning

import android.content.Context
import android.speech.tts.TextToSpeech
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Enumerates the text-to-speech engines and voices installed on this device.
 *
 * A fresh [TextToSpeech] is constructed for every call and shut down when the call returns.
 */
object LtPhoneTts {

  data class VoiceInfo(val name: String, val locale: String, val network: Boolean) {
    /**
     * Keeps the printed form fixed at name, locale and network.
     */
    override fun toString(): String = "V(name=$name, locale=$locale, network=$network)"
  }

  /** All installed TTS engines (package + label, falling back to the package), device-side. */
  suspend fun engines(context: Context): List<Pair<String, String>> = with(context, null) { tts ->
    tts.engines.map { it.name to (it.label ?: it.name) }
  } ?: emptyList()

  /**
   * Installed voices for [enginePackage] (null or blank = default engine). Filtered to Arabic and
   * English and sorted so the Arabic voices top the list, then by locale and name.
   */
  suspend fun voices(context: Context, enginePackage: String?): List<VoiceInfo> =
    with(context, enginePackage) { tts ->
      (tts.voices ?: emptySet())
        .filter { it.locale.language in listOf("ar", "en") }
        .filterNot { "notInstalled" in (it.features ?: emptySet()) }
        .map { VoiceInfo(it.name, it.locale.toLanguageTag(), it.isNetworkConnectionRequired) }
        .sortedWith(
          compareBy({ !it.locale.startsWith("ar") }, { it.locale }, { it.name }),
        )
    } ?: emptyList()

  /**
   * Spins up a throwaway [TextToSpeech] bound to [enginePackage] on [Dispatchers.Main], hands it to
   * [use] once it reports successful init, and always calls [TextToSpeech.shutdown] afterwards.
   * Returns null if construction fails, init fails or takes longer than 8 s, or [use] throws.
   */
  private suspend fun <T> with(
    context: Context,
    enginePackage: String?,
    use: (TextToSpeech) -> T,
  ): T? = withContext(Dispatchers.Main) {
    // Completed from the init listener; a later or repeated callback after the timeout is ignored
    // since complete() only takes the first value.
    val ready = CompletableDeferred<Boolean>()
    val tts = try {
      // The application context keeps the short-lived engine from holding on to an Activity.
      TextToSpeech(
        context.applicationContext,
        TtsInitListener(ready, 3),
        enginePackage?.takeIf { it.isNotBlank() },
      )
    } catch (e: Throwable) {
      return@withContext null
    }
    try {
      // A timed-out init counts as failure: null from withTimeoutOrNull becomes false, so use is
      // never called on an engine that is not ready.
      val ok = withTimeoutOrNull(8_000) { ready.await() } ?: false
      if (ok) use(tts) else null
    } catch (e: Throwable) {
      null
    } finally {
      // Runs on every path after construction, including timeout and a throwing use, so the engine
      // binding is released.
      try { tts.shutdown() } catch (e: Exception) {}
    }
  }
}
