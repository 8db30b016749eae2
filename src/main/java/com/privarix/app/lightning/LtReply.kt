package com.privarix.app.lightning

import com.google.gson.JsonObject

/**
 * The single shape every engine, local or cloud, hands back.
 */
data class LtReply(
    /** Raw content object the reply was built from. */
    val content: JsonObject,
    /** What gets spoken and shown as one string. */
    val text: String,
    /** Actions to execute. */
    val calls: List<LtCall>,
    /** "local", or the id of the cloud model that answered. */
    val model: String,
    /** Pages the answer leaned on; empty unless given. */
    val sources: List<LtSource> = emptyList(),
)
