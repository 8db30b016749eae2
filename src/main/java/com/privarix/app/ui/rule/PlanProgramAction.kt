/*
 * Passes an int-array program to FmdCore.planProgram and returns its result.
 */
package com.privarix.app.ui.rule

import com.privarix.app.core.FmdCore

class PlanProgramAction(private val core: FmdCore) : (IntArray) -> IntArray {
    override fun invoke(program: IntArray): IntArray {
        return core.planProgram(program)
    }
}
