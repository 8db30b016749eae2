/*
 * Forwards each string, null included, unchanged to the wrapped sayIt function and waits for it.
 */
package com.privarix.app.lightning.chat

internal class ConverseSpeakTransform(private val sayIt: @JvmSuppressWildcards suspend (String?) -> kotlin.Unit) : suspend @JvmSuppressWildcards (String?) -> kotlin.Unit {

    override suspend operator fun invoke(s: String?): kotlin.Unit = sayIt(s)
}
