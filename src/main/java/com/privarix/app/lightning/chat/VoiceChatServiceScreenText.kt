package com.privarix.app.lightning.chat

/** نصّ الشاشة الحالي. */
private suspend fun VoiceChatService.screenTextSnapshot() = VoiceChatService.screenText()
