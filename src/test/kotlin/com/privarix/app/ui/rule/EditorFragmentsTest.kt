/*
 * Unit checks, without Robolectric, for PrefixedParamLambda's separator handling and for which
 * ActionType blocks use their conditions as their test.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.mutableStateOf
import com.privarix.app.data.model.ActionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EditorFragmentsTest {

    @Test
    fun prefixedParamKeepsOneSeparator() {
        val param = mutableStateOf("")
        val update = PrefixedParamLambda("a", param)
        // "x|y" becomes "a|x y": the pipe in the value turns into a space, so only the prefix's
        // separator remains. A blank value leaves the bare prefix.
        update("x|y")
        assertEquals("a|x y", param.value)
        update("  ")
        assertEquals("a", param.value)
    }

    @Test
    fun onlyTestingBlocksUseTheirConditionsAsTheTest() {
        assertTrue(ActionType.LOGIC_IF.usesConditionsAsTest)
        assertTrue(ActionType.LOGIC_WAIT_UNTIL.usesConditionsAsTest)
        assertFalse(ActionType.LOGIC_REPEAT.usesConditionsAsTest)
        assertFalse(ActionType.OPEN_APP.usesConditionsAsTest)
    }
}
