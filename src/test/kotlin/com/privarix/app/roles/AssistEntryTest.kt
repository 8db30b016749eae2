package com.privarix.app.roles

import android.content.Intent
import com.privarix.app.SCREEN
import com.privarix.app.lightning.LightningActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = SCREEN)
class AssistEntryTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun theAssistGestureOpensTheAssistant() {
        // The system resolves the assist gesture's intent to the app's entry and starts it.
        val assist = Intent(Intent.ACTION_ASSIST).setPackage(ctx.packageName)
        val entry = ctx.packageManager.resolveActivity(assist, 0)!!.activityInfo
        val cls = Class.forName(entry.name).asSubclass(android.app.Activity::class.java)
        Robolectric.buildActivity(cls, assist.setClassName(ctx, entry.name)).setup()
        val next = shadowOf(ctx).nextStartedActivity
        assertEquals(LightningActivity::class.java.name, next.component?.className)
        val shown = Robolectric.buildActivity(LightningActivity::class.java, next).setup()
        assertTrue(LightningActivity.uiVisible)
        shown.pause().stop().destroy()
    }
}
