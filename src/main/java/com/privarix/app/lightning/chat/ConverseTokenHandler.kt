/*
 * Receives streamed reply pieces and logs the time to the first token once. It feeds later pieces
 * to the sentence splitter until the splitter caps, and then cuts the stream connection.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtLat
import com.privarix.app.lightning.LtStream
import com.privarix.app.roles.assist.AssistLog
import kotlin.jvm.internal.Ref

internal class ConverseTokenHandler(private val gotToken: Ref.BooleanRef, private val llmT0: Long, private val replyGen: Int, private val splitter: LtStream.Sentences) : @JvmSuppressWildcards kotlin.Function1<String, kotlin.Unit> {

    override operator fun invoke(piece: String): kotlin.Unit {
        // gotToken is shared, so only the first piece logs. For example, llmT0 1000 and a current
        // time of 1350 logs "350ms".
        if (!gotToken.element) {
            gotToken.element = true
            val ms = System.currentTimeMillis() - llmT0
            LtLat.mark("first_token")
            AssistLog.mark("first_token llm=" + ms + "ms")
        }
        // The first-token mark above is recorded even for stale or aborted replies; the pieces of
        // such replies stop here.
        if (replyGen != VoiceChatService.loopGen || VoiceChatService.userAbort || splitter.capped) return
        splitter.feed(piece)
        // This is true only for the piece that caused the cap, since capped pieces already
        // returned above; connection failures are ignored.
        if (splitter.capped) {
            AssistLog.mark("reply_cap_stream words=" + splitter.getWordCount())
            try {
                LtStream.abortConnOnly()
            } catch (_: Exception) {
            }
        }
    }
}
