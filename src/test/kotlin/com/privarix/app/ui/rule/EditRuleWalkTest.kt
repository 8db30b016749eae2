package com.privarix.app.ui.rule

import com.privarix.app.PrivaRixApp
import com.privarix.app.SCREEN
import com.privarix.app.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The rule editor reached from home, as a new user meets it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class EditRuleWalkTest {

    private val app get() = RuntimeEnvironment.getApplication() as PrivaRixApp
    private fun count() = runBlocking { app.ruleRepository.getAll().size }

    /** With a blank name the bottom Save is disabled and the top bar's Save leaves without writing. */
    @Test
    fun aRuleWithABlankNameIsNotSaved() {
        val before = count()
        val s = Screen.start(null).click("Home section rules").await("Add rule").click("Add rule").await("Pick gesture")
        s.tap("Add action").tap("Save").await("Test run").tap("Save").await("Rules tools")
        assertEquals(before, count())
    }
}
