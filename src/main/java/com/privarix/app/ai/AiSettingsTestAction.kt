/*
 * Checks an endpoint, key and model by sending one short user message, then turns the outcome into
 * a status line in saved and clears busy.
 */
package com.privarix.app.ai

import android.content.Context
import androidx.compose.runtime.MutableState
import com.privarix.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fire a tiny prompt against the edited endpoint/key/model and surface the
 * verdict inline.
 */
internal class AiSettingsTestAction(
    private val ctx: Context,
    private val target: AiClient.Target,
    private val key: String,
    private val saved: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun CoroutineScope.invoke() {
        saved.value = try {
            // The blocking chat call runs on Dispatchers.IO, so it stays off the caller's
            // dispatcher until the reply returns.
            val reply = withContext(Dispatchers.IO) {
                AiClient.chatBlocking(
                    target, key,
                    listOf(AiClient.Msg("user", "Reply with the JSON object {\"ok\":true} only."))
                )
            }
            // The reply's content is not checked; any reply counts as success and names its model.
            ctx.getString(R.string.lt_test_ok, reply.model)
        } catch (e: AiClient.AiError) {
            ctx.getString(R.string.lt_test_fail, errLine(ctx, e))
        }
        // Reached after success or an AiError; any other exception skips it.
        busy.value = false
    }
}
