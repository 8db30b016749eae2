// Waits for data/model/GestureAction.kt (and util/L10n.kt) in the build: move to src/test/kotlin/com/privarix/app/ui/rule/.
// Passed with GestureAction, L10n (Edition calls cut locally) and ProgramEdit compiled.
package com.privarix.app.ui.rule

import com.privarix.app.core.KotlinProgram
import com.privarix.app.data.model.ActionType
import com.privarix.app.data.model.GestureAction
import com.privarix.app.engine.ProgramEdit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Builds and trims action lists with ProgramEdit and checks that blocks stay whole and that the
 * depths and parents match the nesting.
 */
class ProgramEditTest {
    private fun a(t: ActionType) = GestureAction(t)
    private fun types(l: List<GestureAction>) = l.map { it.type }

    @Test
    fun insertKeepsBlocksWholeAndAddsInsideBeforeTheBranchEnd() {
        var l = ProgramEdit.append(emptyList(), a(ActionType.SHOW_TOAST))
        l = ProgramEdit.append(l, a(ActionType.LOGIC_IF))
        assertEquals(listOf(ActionType.SHOW_TOAST, ActionType.LOGIC_IF, ActionType.LOGIC_END_IF), types(l))
        // matchingEnd(l, 1) is the END_IF at 2, so ELSE lands at 2. The next call returns that
        // ELSE, now the IF branch's end, so OPEN_APP goes in before it. matchingEnd(l, 3) is the
        // END_IF at 4, so DIAL_NUMBER lands at 4.
        l = ProgramEdit.insertAt(l, ProgramEdit.matchingEnd(l, 1), a(ActionType.LOGIC_ELSE))
        l = ProgramEdit.insertAt(l, ProgramEdit.matchingEnd(l, 1), a(ActionType.OPEN_APP))
        l = ProgramEdit.insertAt(l, ProgramEdit.matchingEnd(l, 3), a(ActionType.DIAL_NUMBER))
        assertEquals(
            listOf(ActionType.SHOW_TOAST, ActionType.LOGIC_IF, ActionType.OPEN_APP, ActionType.LOGIC_ELSE,
                ActionType.DIAL_NUMBER, ActionType.LOGIC_END_IF),
            types(l),
        )
        assertNull(ProgramEdit.problem(l, KotlinProgram::plan))
        // IF, ELSE and END_IF sit at depth 0; the actions inside each branch sit at depth 1.
        assertEquals(listOf(0, 0, 1, 0, 1, 0), ProgramEdit.lines(l).map { it.depth })
        // DIAL_NUMBER's parent is the ELSE at index 3, not the IF.
        assertEquals(listOf(3), ProgramEdit.lines(l)[4].parents)
    }

    @Test
    fun removingAnOpenerOrItsEndTakesTheWholeBlock() {
        val l = listOf(ActionType.SHOW_TOAST, ActionType.LOGIC_IF, ActionType.LOGIC_REPEAT, ActionType.OPEN_APP,
            ActionType.LOGIC_END_REPEAT, ActionType.LOGIC_ELSE, ActionType.DIAL_NUMBER, ActionType.LOGIC_END_IF,
            ActionType.SHOW_TOAST).map(::a)
        // Removing the IF at 1 or its END_IF at 7 drops indices 1 to 7, leaving the two toasts.
        assertEquals(listOf(ActionType.SHOW_TOAST, ActionType.SHOW_TOAST), types(ProgramEdit.remove(l, 1)))
        assertEquals(listOf(ActionType.SHOW_TOAST, ActionType.SHOW_TOAST), types(ProgramEdit.remove(l, 7)))
        // Removing END_REPEAT at 4 drops only the loop, indices 2 to 4, so 9 actions become 6 and
        // the list is still valid.
        val noLoop = ProgramEdit.remove(l, 4)
        assertNull(ProgramEdit.problem(noLoop, KotlinProgram::plan))
        assertEquals(6, noLoop.size)
        assertEquals(l, ProgramEdit.remove(l, 99))
        // Dropping the END_IF and the last toast leaves the IF open; the problem names the
        // opener's index, 1.
        assertEquals(KotlinProgram.ST_UNCLOSED_IF to 1, ProgramEdit.problem(l.dropLast(2), KotlinProgram::plan))
    }
}
