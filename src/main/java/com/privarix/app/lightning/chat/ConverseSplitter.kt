package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtLat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel

/** Fragmenty odpowiedzi modelu → kolejka mowy; przy pierwszym fragmencie znacznik first_sentence. */
internal class ConverseSplitter(
    private val queue: Channel<String>,
    private val spoken: Ref.IntRef,
) : (String) -> Unit {
    override fun invoke(piece: String) {
        // The first piece of a reply arrives while the queue is still empty and nothing has been
        // spoken.
        if (queue.isEmpty && spoken.element == 0) LtLat.mark("first_sentence")
        // trySend does not suspend, so this can be called from non-suspending callbacks.
        queue.trySend(piece)
    }
}
