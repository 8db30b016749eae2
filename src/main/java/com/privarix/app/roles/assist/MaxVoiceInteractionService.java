/*
 * Voice interaction service for the assistant role. When ready, it prewarms VoiceChatService and
 * records a usage entry. A launch from the keyguard opens a session with an empty bundle.
 */
package com.privarix.app.roles.assist;

import android.os.Bundle;
import android.service.voice.VoiceInteractionService;

import com.privarix.app.lightning.LtUsage;
import com.privarix.app.lightning.chat.VoiceChatService;

public final class MaxVoiceInteractionService extends VoiceInteractionService {
    public static final int $stable = 0;

    @Override // android.service.voice.VoiceInteractionService
    public void onReady() {
        // Any Throwable, including one from super.onReady, is caught and logged only by its class
        // simple name, so nothing propagates out of this method.
        try {
            super.onReady();
            VoiceChatService.Companion.prewarm(this, "assistant bound");
            LtUsage.INSTANCE.add("assist", "VIS ready");
        } catch (Throwable th) {
            AssistLog.INSTANCE.fail("VIS onReady: " + th.getClass().getSimpleName());
        }
    }

    @Override // android.service.voice.VoiceInteractionService
    public void onLaunchVoiceAssistFromKeyguard() {
        try {
            // Flags 0 requests no extra show options for the session.
            showSession(new Bundle(), 0);
        } catch (Throwable th) {
            AssistLog.INSTANCE.fail("keyguard: " + th.getClass().getSimpleName());
        }
    }
}
