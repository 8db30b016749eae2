package com.privarix.app.lightning.live

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.privarix.app.R
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Live screen: its main button starts the session in the foreground service. */
@RunWith(RobolectricTestRunner::class)
class LiveActivityTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun theMainButtonStartsLiveWhileTheScreenShowsItOff() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val a = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val all = views(a.window.decorView)
        val texts = all.filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.toString(), texts.contains(ctx.getString(R.string.live_off)))

        all.filterIsInstance<Button>().single { it.text == ctx.getString(R.string.live_start) }.performClick()
        val started = shadowOf(ctx).nextStartedService
        assertEquals("fmd.live.START", started.action)
        assertEquals(LiveService::class.java.name, started.component!!.className)
    }

    private fun button(a: Activity, label: Int) =
        views(a.window.decorView).filterIsInstance<Button>().single { it.text == ctx.getString(label) }

    @Test
    fun aRefusedMicrophoneStartsNothingAndSaysSo() {
        shadowOf(ctx).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val a = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        button(a, R.string.live_start).performClick()
        val req = shadowOf(a).lastRequestedPermission
        @Suppress("DEPRECATION")
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(ctx).nextStartedService)
        assertTrue(views(a.window.decorView).filterIsInstance<TextView>().any { it.text == ctx.getString(R.string.live_need_perm) })
    }

    @Test
    fun theScreenShareConsentGoesToTheService() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val a = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        button(a, R.string.live_screen).performClick()
        val consent = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, Intent("grant"))
        val started = shadowOf(ctx).nextStartedService
        assertEquals("fmd.live.SCREEN", started.action)
        assertEquals(Activity.RESULT_OK, started.getIntExtra("result", 0))
        assertEquals("grant", (started.getParcelableExtra("data") as Intent?)?.action)
    }
}
