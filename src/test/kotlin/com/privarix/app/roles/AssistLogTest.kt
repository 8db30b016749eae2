package com.privarix.app.roles

import android.app.Application
import com.privarix.app.SCREEN
import com.privarix.app.Screen
import com.privarix.app.roles.assist.AssistLog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class AssistLogTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    @Test
    fun theLastAssistLogPageShowsTheSavedTimeline() {
        // The remote log is off, so the session is only saved.
        ctx.getSharedPreferences("fmd_lightning", 0).edit().putBoolean("assist_remote_log68", false).commit()
        AssistLog.reset()
        AssistLog.mark("AssistEntry")
        AssistLog.postRemote(ctx, "test")
        val text = Screen.start(".roles.assist.AssistLastLogActivity").text()
        assertTrue(text, text.contains("AssistEntry"))
    }
}
