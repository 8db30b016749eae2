/*
 * Exercises AiSettings and AiClient against OutsideServices, which is started before each test. A
 * key goes in through setKey and comes back through key(); chat answers for the chosen provider,
 * and failures surface as AiClient.AiError with a Kind. settings is a getter, so each read builds
 * a new AiSettings over the same preferences. That shows values persist in storage rather than in
 * one object.
 */
package com.privarix.app.ai

import org.robolectric.RuntimeEnvironment
import com.privarix.app.OutsideServices
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AI rule builder's client and settings against the stand-in for the outside services. */
@RunWith(RobolectricTestRunner::class)
class AiClientTest {

    private val settings get() = AiSettings(RuntimeEnvironment.getApplication())

    @Before
    fun up() = OutsideServices.start()

    @Test
    fun aStoredKeyIsEncryptedAndTheChatAnswersWithTheChosenProvider() = runBlocking {
        val s = settings
        s.provider = AiPresets.Provider.OPENAI
        // The surrounding spaces check that setKey trims: key() must return the text without them.
        s.setKey("  sk-test0123456789abcdefghij ")
        // Stored encrypted, read back clean.
        val stored = RuntimeEnvironment.getApplication()
            .getSharedPreferences("fmd_ai", 0).getString("key_openai", null)
        // The raw "key_openai" value in the "fmd_ai" preferences must differ from the key as
        // typed.
        assertNotEquals("sk-test0123456789abcdefghij", stored)
        // A new AiSettings reads the key back in its original form.
        assertEquals("sk-test0123456789abcdefghij", settings.key())

        val reply = AiClient.chat(settings, listOf(AiClient.Msg("user", "turn on the flashlight")))
        // The reply echoes the user's text after "You asked:", which shows that the message list
        // reached the server.
        assertTrue(reply, reply.startsWith("You asked: turn on the flashlight"))
        // listModels takes its base URL and key directly rather than from settings.
        assertTrue(AiClient.listModels(AiPresets.Provider.OPENAI.base, "sk-x").contains("gpt-4.1-mini"))
    }

    @Test
    fun withoutAKeyOrAServerTheChatFailsWithItsKind() = runBlocking {
        val s = settings
        s.provider = AiPresets.Provider.GROQ
        s.clearKey()
        assertFalse(s.hasKey)
        // With no key stored for GROQ, chat must fail with NO_KEY. fail() after the call makes a
        // silent success count as an error.
        try { AiClient.chat(s, listOf(AiClient.Msg("user", "hi"))); fail() } catch (e: AiClient.AiError) {
            assertEquals(AiClient.AiError.Kind.NO_KEY, e.kind)
        }
        // An ftp scheme in the target URL gives BAD_URL.
        try { AiClient.chatBlocking(AiClient.Target("ftp://x", listOf("m")), "k", emptyList()); fail() } catch (e: AiClient.AiError) {
            assertEquals(AiClient.AiError.Kind.BAD_URL, e.kind)
        }
        // An override replaces the shared key, and clearing removes the override first.
        s.setKey("gsk_shared0123456789abcdef")
        s.setOverride("gsk_override0123456789abcd")
        assertEquals("gsk_override0123456789abcd", s.key())
        // One clear removes only the override, so the shared key is read again.
        s.clearKey()
        assertEquals("gsk_shared0123456789abcdef", s.key())
        // This literal must yield no secret. runCatching turns a thrown error into null too, so
        // either outcome passes.
        assertNull(runCatching { AiSettings.decrypt("bm90IGEgc2VjcmV0IGF0IGFsbA==") }.getOrNull())
        // With the server stopped, ping must fail with NETWORK. finally restarts the server even
        // if the assertion fails, so later tests find it running.
        OutsideServices.stop()
        try {
            AiClient.ping(AiClient.Target(AiPresets.Provider.GROQ.base, listOf("m")), "k"); fail()
        } catch (e: AiClient.AiError) {
            assertEquals(AiClient.AiError.Kind.NETWORK, e.kind)
        } finally { OutsideServices.start() }
    }
}
