package com.privarix.app.data.db

import android.os.CancellationSignal
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Callable

/**
 * The coroutine calls of RuleDao_Impl (room-ktx's androidx.room.CoroutinesRoom, which is not on
 * the class path): a call runs on Room's transaction executor when it writes and on its query
 * executor when it reads, or at once inside a transaction already open on this thread; a flow runs
 * its query again whenever one of its tables changes.
 */
internal object CoroutinesRoom {

    suspend fun <R> execute(db: RoomDatabase, inTransaction: Boolean, callable: Callable<R>): R {
        if (db.isOpenInternal && db.inTransaction()) return callable.call()
        val executor = if (inTransaction) db.transactionExecutor else db.queryExecutor
        return withContext(executor.asCoroutineDispatcher()) { callable.call() }
    }

    /** The reads pass no signal on to their query, so only the executor matters here. */
    suspend fun <R> execute(
        db: RoomDatabase,
        inTransaction: Boolean,
        @Suppress("UNUSED_PARAMETER") cancellationSignal: CancellationSignal,
        callable: Callable<R>,
    ): R = execute(db, inTransaction, callable)

    fun <R> createFlow(db: RoomDatabase, inTransaction: Boolean, tableNames: Array<String>, callable: Callable<R>): Flow<R> =
        flow {
            coroutineScope {
                // Conflated: several changes before the next run make one run; the first run needs
                // no change.
                val changes = Channel<Unit>(Channel.CONFLATED)
                val observer = object : InvalidationTracker.Observer(tableNames) {
                    override fun onInvalidated(tables: Set<String>) {
                        changes.trySend(Unit)
                    }
                }
                changes.trySend(Unit)
                val results = Channel<R>()
                val executor = if (inTransaction) db.transactionExecutor else db.queryExecutor
                launch(executor.asCoroutineDispatcher()) {
                    db.invalidationTracker.addObserver(observer)
                    try {
                        for (change in changes) results.send(callable.call())
                    } finally {
                        db.invalidationTracker.removeObserver(observer)
                    }
                }
                emitAll(results)
            }
        }
}
