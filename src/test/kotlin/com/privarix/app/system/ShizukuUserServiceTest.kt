/*
 * Binds the app's KeyEventUserService through Shizuku's bindUserService to a ShizukuServerStandIn
 * in the Robolectric app, then calls it over its binder interface. Each test installs the server
 * and idles the main looper so that Shizuku sees the binder. The @After hook uninstalls it and
 * idles again, so the next test starts with no binder. One test earns the permission through
 * requestPermission and runs two settings commands, checking their exit codes, their output and
 * the server's command log. The other starts the key reader and waits for its exit callback.
 */
package com.privarix.app.system

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Looper
import com.privarix.app.shizuku.IKeyEventService
import com.privarix.app.shizuku.KeyEventUserService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rikka.shizuku.Shizuku
import stubs.shizuku.ShizukuServerStandIn

/**
 * The app's Shizuku user service, bound through the real Shizuku api to the server stand-in, the
 * way ShizukuShell binds it: a command's exit code and output come back in the result bundle.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShizukuUserServiceTest {
    private val ctx: android.content.Context = RuntimeEnvironment.getApplication()
    private val server = ShizukuServerStandIn(ctx)

    @After
    fun takeTheBinderAway() {
        server.uninstall()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Shared by both tests, and only usable after the server is installed and permission is held;
     * it returns the connected interface or fails the test.
     */
    private fun bindUserService(): IKeyEventService {
        var bound: IKeyEventService? = null
        val args = Shizuku.UserServiceArgs(ComponentName(ctx.packageName, KeyEventUserService::class.java.name))
            .daemon(false).processNameSuffix("shell").tag("fmd_shell").debuggable(false).version(15)
        Shizuku.bindUserService(args, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                bound = IKeyEventService.Stub.asInterface(binder)
            }
            override fun onServiceDisconnected(name: ComponentName?) {}
        })
        // onServiceConnected is delivered on the main looper, so without this idle bound would
        // still be null; the assertNotNull below then fails with a message before bound!! could
        // throw.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull("the user service did not connect", bound)
        return bound!!
    }

    @Test
    fun afterThePermissionIsGrantedTheUserServiceRunsSettingsPutAndGetThroughShizuku() {
        server.install()
        shadowOf(Looper.getMainLooper()).idle()
        // Installing alone leaves permission denied; requestPermission only takes effect once the
        // looper has run.
        assertEquals(PackageManager.PERMISSION_DENIED, Shizuku.checkSelfPermission())
        Shizuku.requestPermission(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PackageManager.PERMISSION_GRANTED, Shizuku.checkSelfPermission())

        val service = bindUserService()

        val put = service.exec("settings put global wifi_on 0", 8000)!!
        // The default -1 keeps a missing "code" key from passing as exit code 0.
        assertEquals(0, put.getInt("code", -1))
        val get = service.exec("settings get global wifi_on", 8000)!!
        assertEquals(0, get.getInt("code", -1))
        // trim drops surrounding whitespace, such as a trailing newline, from the command's
        // output.
        assertEquals("0", get.getString("out")!!.trim())
        // The log must hold exactly these two commands in order, so the service sent nothing else.
        assertEquals(listOf("settings put global wifi_on 0", "settings get global wifi_on"), server.commands)
    }

    @Test
    fun whenGeteventEndsTheKeyReaderReportsItsExitAndStopsReading() {
        // Setting granted before install skips the request step used in the other test.
        server.granted = true
        server.install()
        shadowOf(Looper.getMainLooper()).idle()
        val service = bindUserService()

        // The listener's callback arrives through a binder stub, so the test waits on a future
        // with a 5 s bound rather than idling the looper.
        val exit = java.util.concurrent.CompletableFuture<Int>()
        val started = service.startReading(object : com.privarix.app.shizuku.IKeyEventListener.Stub() {
            override fun onKeyLine(line: String?) {}
            override fun onReaderExit(reason: Int, message: String?) { exit.complete(reason) }
        })
        assertEquals(true, started)
        // The reader's command ends here, so onReaderExit reports reason 0 and isReading is false
        // afterwards.
        assertEquals(0, exit.get(5, java.util.concurrent.TimeUnit.SECONDS))
        assertEquals(false, service.isReading())
        assertEquals("getevent -ql", server.commands.last())
    }
}
