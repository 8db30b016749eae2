package com.privarix.app.ui.rule

import com.privarix.app.PrivaRixApp
import com.privarix.app.SCREEN
import com.privarix.app.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

    /**
     * An open drop-down menu is a Compose popup, which asks for a frame on every frame to follow its
     * anchor (an infinite animation). Robolectric serves each frame at once, so settling never ends:
     * as in Compose's own test rule, the windows' recomposers stop infinite animations.
     */
    private fun editor() = Screen.start(null).click("Home section rules").await("Add rule").click("Add rule").await("Pick gesture")

    /** With a blank name the bottom Save is disabled and the top bar's Save leaves without writing. */
    @Test
    fun aRuleWithABlankNameIsNotSaved() {
        val before = count()
        editor().tap("Add action").tap("Save").await("Test run").tap("Save").await("Rules tools")
        assertEquals(before, count())
    }

    /** The trigger's drop-down menu opens and a gesture picked in it becomes the rule's trigger. */
    @Test
    fun theGestureMenuSetsTheTrigger() {
        val s = editor().tap("Volume up 3").tap("Volume down 2")
        assertTrue(s.text(), "Volume down 2" in s.text() && "Volume up 3" !in s.text())
    }

}
