/*
 * Runs ActionExecutor actions and checks what they report and what they change in Robolectric's
 * WifiManager. The first test runs with a granted ShizukuServerStandIn installed, the second with
 * none; @After uninstalls the server after each test.
 */
package com.privarix.app.system

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.util.ActionExecutor
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.async
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.shizuku.ShizukuServerStandIn

@RunWith(RobolectricTestRunner::class)
class WifiActionTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = ShizukuServerStandIn(ctx)
    private val wifi get() = ctx.getSystemService(WifiManager::class.java)

    @After fun off() { server.uninstall(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * runAction runs on Dispatchers.Default while this thread idles the main looper every 10 ms,
     * so anything the action posts there still runs instead of waiting on a blocked thread.
     */
    private fun run(a: GestureAction) = runBlocking {
        val d = async(Dispatchers.Default) { ActionExecutor(ctx).runAction(a) }
        while (!d.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        d.await()
    }

    @Test
    fun wifiOffSendsItsCommandAndTheStateReadsOff() {
        server.granted = true
        server.install()
        shadowOf(Looper.getMainLooper()).idle()
        // Wi-Fi starts enabled so that the OFF action has a state to change.
        wifi.isWifiEnabled = true
        val out = run(GestureAction(ActionType.NET_WIFI, mode = "OFF"))
        assertTrue(out.message, out.ok)
        assertEquals("svc wifi disable", server.commands.last())
        assertFalse(wifi.isWifiEnabled)
    }

    @Test
    fun withoutShizukuTheActionReportsItsOwnOutcome() {
        // No server is installed in this test, so Bluetooth OFF must come back with ok false; its
        // message is shown if it does not.
        val out = run(GestureAction(ActionType.SYS_BLUETOOTH, mode = "OFF"))
        println("OUT " + out)
        assertFalse(out.message, out.ok)
    }
}
