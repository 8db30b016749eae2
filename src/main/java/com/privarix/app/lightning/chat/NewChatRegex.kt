/*
 * Lazily built case-insensitive pattern for English or Arabic new-chat phrases.
 */
package com.privarix.app.lightning.chat

internal val NEW_CHAT_RE by lazy {
    Regex(
        "(?i)\\b(new chat|new conversation)\\b|محادثة\\s*جديدة|محادثة\\s*جديد|بداية\\s*جديدة",
    )
}
