/*
 * Builds Gson JSON objects in a role-and-parts conversation format: single-text turns for the user
 * and model roles, one user-role message carrying function-call results, and ok/fail envelopes for
 * those results. Every method returns a new object and keeps no state.
 */
package com.privarix.app.lightning

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

object Lt {
    fun user(text: String) = JsonObject().apply {
        addProperty("role", "user")
        add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", text) }) })
    }

    fun model(text: String) = JsonObject().apply {
        addProperty("role", "model")
        add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", text) }) })
    }

    /**
     * Each result becomes its own part, in list order. The id is written only when the call has
     * one, and an empty list yields a message with no parts.
     */
    fun functionResponses(results: List<Pair<LtCall, JsonObject>>): JsonObject = JsonObject().apply {
        addProperty("role", "user")
        add("parts", JsonArray().apply {
            for ((call, result) in results) {
                add(JsonObject().apply {
                    add("functionResponse", JsonObject().apply {
                        addProperty("name", call.name)
                        call.id?.let { addProperty("id", it) }
                        add("response", result)
                    })
                })
            }
        })
    }

    fun fail(message: String): JsonObject = JsonObject().apply {
        addProperty("ok", false)
        addProperty("error", message)
    }

    fun ok(message: String, data: JsonElement? = null): JsonObject = JsonObject().apply {
        addProperty("ok", true)
        addProperty("result", message)
        data?.let { add("data", it) }
    }
}
