/*
 * Walks the AI rule builder from the launcher activity: the rules section, its tools, the AI page,
 * typing a request and generating a rule, with OutsideServices answering the request. Before each
 * test every stored rule is deleted and an OPENAI key is set. The only rule afterwards is
 * therefore the one the walk saves, and it is found by a name equal to the request text.
 */
package com.privarix.app.ai

import com.privarix.app.OutsideServices
import com.privarix.app.PrivaRixApp
import com.privarix.app.Screen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.privarix.app.SCREEN
import org.robolectric.RuntimeEnvironment

/** The AI rule builder from home, its request answered by the outside-services stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class AiBuilderWalkTest {

    private val app get() = RuntimeEnvironment.getApplication() as PrivaRixApp

    @Before
    fun up() {
        OutsideServices.start()
        // The repository calls suspend, hence runBlocking. Deleting every rule by id leaves the
        // saved one as the only match.
        runBlocking { app.ruleRepository.getAll().forEach { app.ruleRepository.delete(it.id) } }
        AiSettings(app).apply { provider = AiPresets.Provider.OPENAI; setKey("sk-walk0123456789abcdefghij") }
    }

    @Test
    fun aRequestYieldsARuleThePreviewShowsAndSaves() {
        val asked = "when volume up twice, turn on the flashlight"
        // Each click settles and each await waits up to 10 s, so the steps run in screen order.
        // "AI" is matched as a substring.
        val s = Screen.start(null).click("Home section rules").await("Rules tools").click("Rules tools").click("AI").await("AI generate")
            .type("AI prompt", asked).click("AI generate").await("AI preview name")
        // The preview must show the trigger read from the request, "Volume up 2", together with
        // the flashlight action.
        assertTrue(s.text(), "AI preview trigger: Volume up 2" in s.text() && "Flashlight" in s.text())
        s.click("AI save and edit").await("Pick gesture")
        // The saved rule's name is the request text itself.
        val rule = runBlocking { app.ruleRepository.getByName(asked) }!!
        // The preview's "Volume up 2" is stored as the gesture type VOLUME_UP_DOUBLE_PRESS.
        assertEquals("VOLUME_UP_DOUBLE_PRESS", rule.gestureType)
    }

    @Test
    fun anEmptyRequestIsNotSent() {
        val s = Screen.start(null).click("Home section rules").await("Rules tools").click("Rules tools").click("AI").await("AI generate").type("AI prompt", "  ")
        // runCatching turns click's error into a failure: with only spaces typed, no node labelled
        // "AI generate" performed a click.
        assertTrue(runCatching { s.click("AI generate") }.isFailure)
        // The absence of "AI working" shows that no request started.
        assertFalse("AI working" in s.text())
    }
}
