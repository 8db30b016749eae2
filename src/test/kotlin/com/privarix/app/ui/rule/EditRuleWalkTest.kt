package com.privarix.app.ui.rule

import com.privarix.app.PrivaRixApp
import com.privarix.app.SCREEN
import com.privarix.app.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.ConditionType
import com.privarix.app.data.model.VolumeSequence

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

    /** A sun offset is typed from its minus sign on: the lone minus stays in the field. */
    @Test
    @Config(qualifiers = "w360dp-h8000dp-xhdpi")
    fun aSunOffsetKeepsItsLeadingMinusWhileItIsTyped() {
        val s = editor().tap("Volume up 3").tap("Time sun").type("Offset", "-")
        assertTrue(s.text(), s.text().lines().any { it.trim().startsWith("- |") || it.trim() == "-" })
    }

    private fun Screen.toast(text: String) = tap("Add action").tap("Open app").tap("Show toast").type("Toast text", text).tap("Save")
    /** Settles until [done] holds (the run and the save work off the main thread), for up to 10 s. */
    private fun Screen.until(done: () -> Boolean) {
        repeat(100) { if (done()) return; Thread.sleep(100); settle() }
        fail("${ShadowToast.shownToastCount()} toasts, the latest ${ShadowToast.getTextOfLatestToast()}:\n" + text())
    }
    /** Taps [label] once the sheet that shows it has slid in. */
    private fun Screen.sheetTap(label: String): Screen {
        repeat(50) { runCatching { return tap(label) }; Thread.sleep(100); settle() }
        return tap(label)
    }

    /**
     * The walk: a volume-key sequence, an action with a condition and one in an IF block are
     * built, the test run runs both, Save writes them and the rule reopens from home as built.
     */
    @Test
    @Config(qualifiers = "w360dp-h8000dp-xhdpi")
    fun aSequenceRuleWithAConditionAndAnIfBlockSavesReopensAndTestRuns() {
        val name = "walk ${System.nanoTime()}"
        val s = editor().type("Rule name", name)
        s.tap("Volume up 3").tap("Sequence custom").tap("Sequence add down").tap("Sequence add up").tap("Sequence add down").tap("OK")
        s.tap("Add action").tap("Open app").tap("If").tap("Save")
        s.toast("after block")
        // The picker asks every non-switch, non-app type for a value; its field shows no label node.
        s.tap("after block").sheetTap("Conditions").tap("+ ").tap("Screen unlocked").type("", "yes").tap("Conditions continue").tap("Back")
        s.tap("If").sheetTap("Add inside block").tap("Open app").tap("Show toast").type("Toast text", "in block").tap("Save")
        s.tap("Test run")
        s.until { ShadowToast.showedToast("in block") && ShadowToast.showedToast("after block") }
        s.tap("Save").await("Rules tools")
        val rule = runBlocking { app.ruleRepository.getAll() }.single { it.name == name }
        assertEquals(VolumeSequence.key(listOf(1, 0, 1)), rule.gestureType)
        val actions = app.ruleRepository.parseActions(rule)
        assertEquals(listOf(ActionType.LOGIC_IF, ActionType.SHOW_TOAST, ActionType.LOGIC_END_IF, ActionType.SHOW_TOAST), actions.map { it.type })
        assertEquals(actions.toString(), listOf(ConditionType.SCREEN_UNLOCKED), actions[3].resolvedConditions().map { it.type })
        val again = s.tap(name).await("Test run").text()
        assertTrue(again, listOf("↓ ↑ ↓", "in block", "after block", "Screen unlocked").all { it in again })
        runBlocking { app.ruleRepository.delete(rule.id) } // later tests in this sandbox find only their own rules
    }
}
