/*
 * Waits for a hearing job that is already running and yields its result, or null when the wait
 * throws any Exception.
 */
package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LightningEars
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class ListenFastHeard(private val heardJob: Deferred<LightningEars.Heard?>) : suspend (CoroutineScope) -> LightningEars.Heard? { override suspend fun invoke(scope: CoroutineScope): LightningEars.Heard? = try { heardJob.await() } catch (e: Exception) { null } }
