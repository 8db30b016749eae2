/*
 * Checks model enums against KotlinProgram's planner and the GestureType name lookup. plan turns
 * ActionTypes into their kind codes in order. The first element of the returned IntArray is
 * compared with the planner's status constants.
 */
package com.privarix.app.data.model

import com.privarix.app.core.KotlinProgram
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelTypesTest {
    private fun plan(vararg types: ActionType) = KotlinProgram.plan(IntArray(types.size) { types[it].kind })

    @Test
    fun logicKindsPlanAsBlocks() {
        val ok = plan(
            ActionType.LOGIC_REPEAT, ActionType.LOGIC_IF, ActionType.LOGIC_BREAK, ActionType.LOGIC_ELSE,
            ActionType.SOUND_TTS, ActionType.LOGIC_END_IF, ActionType.LOGIC_END_REPEAT,
        )
        // A REPEAT containing an IF with BREAK, ELSE and an action, closed by END_IF and then
        // END_REPEAT in nesting order, plans as ST_OK.
        assertEquals(KotlinProgram.ST_OK, ok[0])
        // A break outside any loop is refused, so BREAK must carry the break kind.
        assertEquals(KotlinProgram.ST_BREAK_OUTSIDE_LOOP, plan(ActionType.LOGIC_BREAK)[0])
    }

    @Test
    fun gestureNames() {
        assertEquals(GestureType.TIME_SUN, GestureType.fromName("TIME_SUN"))
        // A sequence name with a suffix is not a GestureType name, so the lookup gives null, as it
        // does for null.
        assertNull(GestureType.fromName("VOLUME_SEQUENCE:UDU"))
        assertNull(GestureType.fromName(null))
        assertTrue(GestureType.INSTANT_FOLD_OPEN.isInstant() && GestureType.INSTANT_FOLD_OPEN.isFoldInstant)
        // SYS_BOOT is a gesture that does not count as instant.
        assertFalse(GestureType.SYS_BOOT.isInstant())
    }
}
