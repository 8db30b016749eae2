/*
 * Unit checks on TriggerMatcher, on VarOps working with a VarScope and the global VariableStore,
 * and on TimeMath. Events are passed as maps from field names to string values, in the form the
 * matcher reads them.
 */
package com.privarix.app.engine

import com.privarix.app.SCREEN
import com.privarix.app.data.model.GestureType
import com.privarix.app.data.model.TriggerConfig
import com.privarix.app.data.model.VarType
import com.privarix.app.data.model.Variable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = SCREEN)
class TriggerAndVarsTest {

    @Test
    fun aBatteryRuleFiresOnceWhenTheLevelCrossesItsTarget() {
        val below20 = TriggerConfig(level = 20, direction = "BELOW")
        fun event(level: Int, prev: Int) = mapOf("level" to "$level", "prevLevel" to "$prev")
        // A crossing means prevLevel is above the target and level is at or below it. 21→20 fires;
        // 20→19 started at the target, so it does not; 22→21 stays above.
        assertTrue(TriggerMatcher.matches(GestureType.SYS_BATTERY_LEVEL, below20, event(20, 21)))
        assertFalse(TriggerMatcher.matches(GestureType.SYS_BATTERY_LEVEL, below20, event(19, 20)))
        assertFalse(TriggerMatcher.matches(GestureType.SYS_BATTERY_LEVEL, below20, event(21, 22)))
    }

    @Test
    fun aNotificationRuleMatchesItsAppAndText() {
        // The pattern is lowercase and anchored, while the title starts with "Urgent" and the text
        // is empty. The test therefore expects the matcher to read the title and ignore case.
        val c = TriggerConfig(app = "com.chat", text = "^urgent", match = "REGEX")
        val v = mapOf("app" to "com.chat", "title" to "Urgent: call back", "text" to "")
        assertTrue(TriggerMatcher.matches(GestureType.SYS_NOTIFICATION, c, v))
        // A different app fails even though the text still matches.
        assertFalse(TriggerMatcher.matches(GestureType.SYS_NOTIFICATION, c, v + ("app" to "com.mail")))
        // "[bad" is not a valid regex, and the matcher must return false rather than throw.
        assertFalse(TriggerMatcher.matches(GestureType.SYS_NOTIFICATION, c.copy(text = "[bad"), v))
    }

    @Test
    fun variableActionsWriteTheRunScopeOrTheGlobalStore() {
        // The scope starts with count = "2" as a NUMBER.
        val scope = VarScope(listOf(Variable("count", VarType.NUMBER, "2")))
        // Adding "3" to 2 gives "5", which is written back into the scope.
        assertEquals("5", VarOps.add(scope, "count", "3", 1).value)
        assertEquals("5", scope.get("count")?.value)
        // The global store is left untouched by a scope write.
        assertNull(VariableStore.get("count"))

        // With local = false, the value goes to VariableStore and not to the scope.
        assertTrue(VarOps.set(scope, "greeting", "hi", VarType.TEXT, local = false).ok)
        assertEquals("hi", VariableStore.get("greeting")?.value)
        assertNull(scope.get("greeting"))
        // The error is NOT_A_NUMBER rather than MISSING, so add finds "greeting" in the global
        // store even though the scope lacks it.
        assertEquals(VarOps.Err.NOT_A_NUMBER, VarOps.add(scope, "greeting", "1", 1).err)
        // Clearing a name that is in neither place gives MISSING.
        assertEquals(VarOps.Err.MISSING, VarOps.clear(scope, "nothing").err)
    }

    @Test
    fun aTimeRangeMayCrossMidnight() {
        // The range's end is earlier than its start, so it wraps past midnight: 23:30 falls inside
        // it, and 12:00 does not.
        assertEquals(true, TimeMath.inRange(TimeMath.parseHm("23:30")!!, "22:00-06:00"))
        assertEquals(false, TimeMath.inRange(TimeMath.parseHm("12:00")!!, "22:00-06:00"))
        // An hour of 25 makes the range unreadable, so the result is null rather than false
        // whatever the time passed.
        assertNull(TimeMath.inRange(0, "25:00-06:00"))
    }
}
