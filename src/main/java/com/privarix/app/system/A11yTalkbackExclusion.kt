package com.privarix.app.system

/** Sort key that puts TalkBack services first (false sorts before true). */
internal object A11yTalkbackExclusion : (SystemActions.A11yService) -> Comparable<*> {
    /**
     * TalkBack entries map to false, and false sorts first, so they lead the list.
     */
    override fun invoke(it: SystemActions.A11yService) = !it.component.contains("talkback", ignoreCase = true)
}
