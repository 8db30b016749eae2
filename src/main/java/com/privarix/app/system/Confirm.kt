package com.privarix.app.system

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.cancellation.CancellationException

/**
 * Asks the user a yes/no question through [ConfirmActivity] and suspends until
 * it is answered or [TIMEOUT_MS] runs out. A timeout or any failure reads as
 * "not confirmed".
 */
object Confirm {
    /**
     * Keyed by request id, so several questions can be open at once and each answer reaches only
     * its own waiter.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()
    /**
     * Starts at 1 because ConfirmActivity treats id 0 as "no request" and closes at once.
     */
    private val next = AtomicInteger(1)
    const val TIMEOUT_MS = 30_000L

    internal fun answer(id: Int, yes: Boolean) {
        pending[id]?.complete(yes)
    }

    suspend fun ask(
        context: Context,
        title: String,
        message: String,
        ok: String,
        cancel: String,
        timeoutMs: Long = TIMEOUT_MS,
    ): Boolean {
        val id = next.getAndIncrement()
        val deferred = CompletableDeferred<Boolean>()
        // Registered before the Activity starts, so its isPending check in onCreate finds the
        // entry.
        pending[id] = deferred
        return try {
            withContext(Dispatchers.Main) {
                context.startActivity(
                    Intent(context, ConfirmActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                        .putExtra(ConfirmActivity.EXTRA_ID, id)
                        .putExtra(ConfirmActivity.EXTRA_TITLE, title)
                        .putExtra(ConfirmActivity.EXTRA_MESSAGE, message)
                        .putExtra(ConfirmActivity.EXTRA_OK, ok)
                        .putExtra(ConfirmActivity.EXTRA_CANCEL, cancel),
                )
            }
            // withTimeoutOrNull, not withTimeout: a timeout must read as
            // "not confirmed" rather than as an exception.
            withTimeoutOrNull(timeoutMs) { deferred.await() } ?: false
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller still cancels it, instead of being swallowed
            // as "declined" below.
            throw e
        } catch (e: Exception) {
            // Any other failure (e.g. the dialog could not be shown) counts as declined.
            false
        } finally {
            // Removed before closing the dialog, so a late answer finds no entry and a
            // late-starting Activity sees nothing pending.
            pending.remove(id)
            // NonCancellable so that cancellation of the caller cannot keep the
            // dialog from being closed.
            withContext(NonCancellable + Dispatchers.Main) {
                ConfirmActivity.close(id)
            }
        }
    }

    /** True while the confirmation with this id is awaiting an answer. */
    fun isPending(id: Int): Boolean = pending.containsKey(id)
}
