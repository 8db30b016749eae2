package com.privarix.app.lightning

/** Cut position for speech pieces: the index just after the match. */
internal object LtTtsSpeechPiecesCut : (MatchResult) -> Int { override fun invoke(p1: MatchResult) = p1.range.last + 1 }
