/*
 * Fetches the chosen provider's model list and pairs it with a localized status line; on failure
 * the list is empty.
 */
package com.privarix.app.lightning

import com.privarix.app.R
import com.privarix.app.ai.KeyText

internal class LoadModelsTask(private val controller: LightningController, private val typed: String) {
    suspend operator fun invoke(): Pair<String, List<String>> {
        val provider = controller.s.provider
        val typedKey = KeyText.clean(typed)
        // A blank entry after cleaning falls back to the stored key, so models can be reloaded
        // without retyping it.
        val key = if (typedKey.isBlank()) controller.s.key(provider) else typedKey
        return try {
            val models = if (provider == LtProviders.Provider.GEMINI) LtProviders.listGemini(key)
            else LtProviders.listOpenAi(controller.s.base(provider), key)
            val status = if (models.isEmpty()) controller.str(R.string.ai2_models_none)
            else controller.str(R.string.ai2_models_loaded, models.size)
            Pair(status, models)
        } catch (e: LtError) {
            Pair(controller.str(R.string.ai2_models_failed, controller.errText(e)), emptyList())
        }
    }
}
