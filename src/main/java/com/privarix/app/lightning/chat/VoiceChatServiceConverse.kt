package com.privarix.app.lightning.chat

import com.privarix.app.lightning.LtMicCue
import com.privarix.app.lightning.LtPrompt
import com.privarix.app.lightning.LtProviders
import com.privarix.app.lightning.LtTools
import com.privarix.app.lightning.LtUsage
import com.privarix.app.lightning.LtWarm
import com.privarix.app.lightning.warmPhone
import com.privarix.app.roles.assist.AssistLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * جولة محادثة صوتية واحدة، محمية ضد أي خطأ غير مُتوقّع داخل [converse]: نلتقط
 * الاستثناء ونُسجّله بدل أن تنتهي الـ loop به.
 */
internal suspend fun VoiceChatService.converseSafe(gen: Int) {
    try {
        converse()
    } catch (e: Exception) {
        AssistLog.mark("converse_crash gen=$gen err=${e.message}")
    }
}

internal suspend fun VoiceChatService.converse() {
    // زمن البداية لقياس مدة التسخين.
    val t0 = System.currentTimeMillis()
    // تسخين اتصال Groq، ثم أول مزوّدَين آخرين من ترتيب المزوّدات في الخلفية.
    val providers = try {
        try { LtWarm.net(LtProviders.Provider.GROQ) } catch (_: Exception) {}
        fastProviderOrder()
    } catch (_: Exception) {
        listOf(s.provider)
    }
    // GROQ is skipped because it was warmed above; at most two others warm on IO without delaying
    // this call.
    providers.filter { it != LtProviders.Provider.GROQ }.take(2).forEach { p ->
        scope.launch(Dispatchers.IO) { try { LtWarm.net(p) } catch (_: Exception) {} }
    }
    try { voice.warmUp() } catch (_: Exception) {}
    try { voice.warmPhone() } catch (_: Exception) {}
    // Return values are discarded.
    try {
        s.hasKey(s.provider)
        s.key(s.provider)
    } catch (_: Exception) {}
    try {
        LtPrompt.systemVoice("", lang())
        LtPrompt.system("", lang(), false, s.sfx, s.style())
        LtTools.declarations(); LtTools.openAiTools()
    } catch (_: Exception) {}
    // Timing covers only the synchronous steps, not the background launches.
    LtUsage.add("lat", "prewarm ${System.currentTimeMillis() - t0}ms")
    AssistLog.mark("prewarm_done ${System.currentTimeMillis() - t0}ms")
    // إشارة المايك بالكلمة: تُجهَّز حين يصبح الصوت خاملاً ما دامت الخدمة تعمل.
    if (s.micCue == "word") {
        // running is passed as a lambda so each check reads the current value, not the value at
        // this call.
        LtMicCue.ensureWhenIdle(applicationContext, s, lang()) { VoiceChatService.running }
    }
    talkLoop(VoiceChatService.loopGen)
}
