/*
 * Prepares cloud chat ahead of use: it opens the provider connection, loads its key, builds the
 * system prompt and tool declarations, and prepares the word mic cue when that cue is chosen. Each
 * step swallows its own failure, and the elapsed time is logged only when the whole sequence
 * completes.
 */
package com.privarix.app.lightning.chat

import android.content.Context
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LtMicCue
import com.privarix.app.lightning.LtPrompt
import com.privarix.app.lightning.LtTools
import com.privarix.app.lightning.LtUsage
import com.privarix.app.lightning.LtWarm
import java.util.Locale

internal suspend fun prewarm(app: Context, why: String) {
    val t0 = System.currentTimeMillis()
    try {
        val s = LightningSettings(app)
        if (!s.cloudReady()) return
        // With no saved language, an Arabic device locale gets ar-AE and every other locale gets
        // en-US.
        val lang = s.lang.ifBlank { if (Locale.getDefault().language == "ar") "ar-AE" else "en-US" }
        try { LtWarm.net(s.provider) } catch (_: Exception) {}
        try { s.key(s.provider) } catch (_: Exception) {}
        try {
            LtPrompt.system("", lang, false, s.sfx, s.style())
            LtTools.declarations()
            LtTools.openAiTools()
        } catch (_: Exception) {}
        if (s.micCue == "word") {
            try { LtMicCue.ensure(app, s, lang) } catch (_: Exception) {}
        }
    } catch (_: Throwable) {
        return
    }
    runCatching { LtUsage.add("lat", "prewarm($why) " + (System.currentTimeMillis() - t0) + "ms") }
}
