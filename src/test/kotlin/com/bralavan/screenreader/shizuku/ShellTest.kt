/*
 * Tests the shell helper that runs commands through Shizuku: quoting a value for sh, the answer
 * when Shizuku is absent, and a Boost run against ShizukuServerStandIn that must send exactly one
 * command and record the tweak as applied.
 */
package com.bralavan.screenreader.shizuku

import android.os.Looper
import com.bralavan.screenreader.R
import com.bralavan.screenreader.core.Core
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.shizuku.ShizukuServerStandIn
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun quotedValueSurvivesShAsOneWord() {
        val v = "it's a \"test\" \$HOME; rm x"
        // v mixes an apostrophe, double quotes, a variable and a command separator; printf %s
        // writes its argument back unchanged, so the output equals v only if sh reads the quoted
        // value as one literal word.
        val p = ProcessBuilder("sh", "-c", "printf %s ${Shell.q(v)}").start()
        assertEquals(v, p.inputStream.bufferedReader().readText())
    }

    @Test
    fun withoutShizukuThereIsNoResultAndTheProblemIsSaid() {
        val ctx = RuntimeEnvironment.getApplication()
        // No Shizuku server is installed here, so problem names the not-installed string and exec
        // returns null.
        assertEquals(R.string.fsrx_shz_not_installed, Shell.problem(ctx))
        assertNull(Shell.exec(ctx, "echo hi"))
    }

    @Test
    fun boostRunsItsEnabledTweakThroughShizukuAndRecordsItApplied() {
        val ctx = RuntimeEnvironment.getApplication()
        val server = ShizukuServerStandIn(ctx).apply { granted = true; install() }
        Core.load(ctx)
        // Every tweak is switched off and then only sz_idle on, so exactly one command is
        // expected.
        Boost.ITEMS.forEach { Core.set(it.key, "0") }
        Core.set("sz_idle", "1")
        // Shell blocks for the bind, which answers on the main looper: run it as the app does, off it.
        val f = Executors.newSingleThreadExecutor().submit(Callable { Boost.run(ctx) })
        // The future is polled while the main looper is drained, because the bind's answer is
        // delivered there; a plain get would wait forever.
        while (!f.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(listOf(Pair("sz_idle", "OK")), f.get())
        assertEquals(listOf("cmd deviceidle whitelist +${ctx.packageName}"), server.commands)
        assertEquals("1", Core.get("sz_idle_applied"))
        // Unbinding and uninstalling leave no bound shell or server for later tests.
        Shell.unbindNow(); server.uninstall()
    }
}
