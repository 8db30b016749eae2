package com.privarix.app.lightning.live

import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref

/** The [connectOnce] socket close callback: first close = not-ok connect; later = forwarded only while [w] is still the live socket. */
internal class ConnectOnceOnC(
    private val ok: CompletableFuture<Boolean>,
    private val why: Ref.ObjectRef<String?>,
    private val service: LiveService,
    private val w: Ref.ObjectRef<LiveWs?>,
) : (Int, String) -> Unit {
    override fun invoke(c: Int, reason: String) {
        // The first close before connect completes fails the connect and records code and reason.
        if (!ok.isDone) { why.element = "$c $reason"; ok.complete(false); return }
        // Later closes reach onClosed only while w is still the current socket, so stale sockets
        // stay silent.
        if (service.ws === w.element) service.onClosed(c, reason)
    }
}
