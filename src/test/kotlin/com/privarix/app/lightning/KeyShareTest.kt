package com.privarix.app.lightning

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyShareTest {

    /** Slots in a map, as LightningSettings keeps them in its preferences. */
    private class MapSlots : KeySlots {
        val map = HashMap<String, String>()
        override fun get(name: String): String? = map[name]
        override fun put(name: String, value: String) { map[name] = value }
        override fun remove(name: String) { map.remove(name) }
    }

    @Test
    fun aFeaturesOwnKeyWinsOverTheSharedOneAndClearingTheSharedKeyKeepsItsBackup() {
        val slots = MapSlots()
        val p = KeyShare.ofLt(LtProviders.P.GROQ)
        slots.put(p.slot, KeyShare.cleanFor(p, "  gsk_shared0123456789abcdefgh "))
        slots.put(KeyShare.overrideSlot(p, KeyShare.Feature.STT), "gsk_speech0123456789abcdefgh")

        assertEquals("gsk_speech0123456789abcdefgh", KeyShare.key(slots, p, KeyShare.Feature.STT))
        assertEquals("gsk_shared0123456789abcdefgh", KeyShare.key(slots, p, KeyShare.Feature.CHAT))

        KeyShare.clearOverride(slots, p, KeyShare.Feature.STT)
        assertEquals("gsk_shared0123456789abcdefgh", KeyShare.key(slots, p, KeyShare.Feature.STT))

        KeyShare.clearShared(slots, p)
        assertNull(KeyShare.key(slots, p, KeyShare.Feature.CHAT))
        assertEquals("gsk_shared0123456789abcdefgh", slots[KeyShare.backupSlot(p)])
    }

    @Test
    fun namesThatScoreAlikeAreAmbiguousAndNothingIsPicked() {
        val one = LtUiMatch.pick("settings", listOf("Settings", "Sound", "Camera"), 60, { 0 }, { it })
        assertEquals("Settings", one.item)
        val two = LtUiMatch.pick("settings", listOf("Settings", "settings"), 60, { 0 }, { it })
        assertNull(two.item)
        assertEquals(listOf("Settings", "settings"), two.ambiguous)
        assertNull(LtUiMatch.pick("settings", listOf("Camera"), 60, { 0 }, { it }).item)
    }
}
