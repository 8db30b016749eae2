/*
 * Loads the voice list for a TTS engine and reports the outcome through onMsg. A null or blank key
 * gives the no-key message without fetching. Otherwise the key is passed to LtTts.cartesiaVoices,
 * the result goes into the loaded state, and the message carries the count.
 */
package com.privarix.app.lightning

import android.content.Context
import com.privarix.app.R
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadVoiceEngineVoices(
    settings: LightningSettings,
    engine: LtTts.Engine,
    onMsg: (String) -> Unit,
    ctx: Context,
    ctl: LightningController,
    loaded: MutableState<List<LtTts.Voice>>,
) {
  val key = settings.ttsKey(engine)
  onMsg(
      when {
        // In this case loaded keeps its previous list.
        key.isNullOrBlank() ->
            ctx.getString(R.string.lt_eng_no_key, engine.brand)
        else ->
            try {
              // The fetch runs inside withContext(Dispatchers.IO); only LtError is turned into a message,
              // other exceptions propagate.
              val v = withContext(Dispatchers.IO) {
                LtTts.cartesiaVoices(key)
              }
              setLoadedVoices(loaded, v)
              // The count is read back from loaded through loadedVoices rather than taken from v.
              ctx.getString(R.string.lt_eng_voices_loaded, loadedVoices(loaded).size)
            } catch (e: LtError) {
              // The controller formats the error, so an LtError also reaches onMsg as text.
              ctl.errText(e)
            }
      },
  )
}
