package com.privarix.app.ai

import com.privarix.app.core.FmdCore

/**
 * Bound reference to [FmdCore.planProgram], used as the program planner when
 * sending.
 */
internal class AiAssistantSendPlanner(private val receiver: FmdCore) :
    (IntArray) -> IntArray {
    /**
     * The program array is passed straight through and the planner's result is returned as is.
     */
    override fun invoke(program: IntArray): IntArray = receiver.planProgram(program)
}
