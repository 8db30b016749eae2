package com.privarix.app.lightning.chat

import com.privarix.app.roles.assist.AssistLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Watchdog لـ [loop]: بعد 800ms، إن بقي [gen] هو الجيل الحالي والخدمة تعمل ولم يبدأ
 * دور استماع، نُعيد تشغيل الـ loop بجيل جديد. لو بدأت دورة الاستماع قبل انقضاء المهلة،
 * الـ watchdog يرى إن [hearOnceGen] يطابقه فلا يُلمس.
 */
internal suspend fun VoiceChatService.armStartWatchdog(gen: Int) {
    // Cancelling this coroutine during the delay returns without restarting.
    try {
        delay(800L)
    } catch (_: Exception) {
        return
    }
    try {
        // Skip if a newer generation replaced this one, the service stopped, or listening already
        // began.
        if (gen != VoiceChatService.loopGen || !VoiceChatService.running || VoiceChatService.userAbort) return
        if (hearOnceGen == gen || VoiceChatService.listening) return

        AssistLog.mark("start_watchdog gen=$gen")
        cuedThisTurn = false
        saidNoHear = false
        VoiceChatService.userAbort = false
    } catch (_: Exception) {
        return
    }
    // Stop input and output before cancelling the old loop.
    try { ears.cancel(); voice.stop() } catch (_: Exception) {}
    try { loop?.cancel() } catch (_: Exception) {}
    try {
        // Bumping loopGen makes watchdogs armed for older generations return.
        VoiceChatService.loopGen++
        val mine = VoiceChatService.loopGen
        // Reset flags under turnEndLock; notifyAll wakes threads waiting for a turn end.
        synchronized(VoiceChatService.turnEndLock) {
            VoiceChatService.running = true
            VoiceChatService.pending = false
            VoiceChatService.listening = false
            VoiceChatService.turnEndLock.notifyAll()
        }
        loop = scope.launch { converseSafe(mine) }
    } catch (_: Exception) {}
}
