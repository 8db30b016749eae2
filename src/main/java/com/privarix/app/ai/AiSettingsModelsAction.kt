/*
 * Fetches the endpoint's model list and stores it in both the settings and the picker state, then
 * writes a one-line outcome into saved.
 */
package com.privarix.app.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.R
import kotlinx.coroutines.CoroutineScope

/**
 * List the models the endpoint serves, remember them for the model picker and
 * report the result inline.
 */
internal class AiSettingsModelsAction(
    private val base: String,
    private val key: String,
    private val settings: AiSettings,
    private val ctx: Context,
    private val loaded: MutableState<List<String>>,
    private val saved: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun CoroutineScope.invoke() {
        // Saved takes the try expression's value: the count or none text on success, the failure
        // text on AiError.
        saved.value = try {
            val list = AiClient.listModels(base, key)
            settings.loadedModels = list
            loaded.value = list
            // Example: three models give the loaded text with 3; an empty list gives the none
            // text.
            if (list.isEmpty()) ctx.getString(R.string.ai2_models_none)
            else ctx.getString(R.string.ai2_models_loaded, list.size)
        } catch (e: AiClient.AiError) {
            ctx.getString(R.string.ai2_models_failed, errLine(ctx, e))
        }
        // Only reached after success or an AiError; other exceptions leave busy set.
        busy.value = false
    }
}
