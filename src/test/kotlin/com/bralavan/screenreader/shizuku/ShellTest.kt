package com.bralavan.screenreader.shizuku

import com.bralavan.screenreader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun quotedValueSurvivesShAsOneWord() {
        val v = "it's a \"test\" \$HOME; rm x"
        val p = ProcessBuilder("sh", "-c", "printf %s ${Shell.q(v)}").start()
        assertEquals(v, p.inputStream.bufferedReader().readText())
    }

    @Test
    fun withoutShizukuThereIsNoResultAndTheProblemIsSaid() {
        val ctx = RuntimeEnvironment.getApplication()
        assertEquals(R.string.fsrx_shz_not_installed, Shell.problem(ctx))
        assertNull(Shell.exec(ctx, "echo hi"))
    }
}
