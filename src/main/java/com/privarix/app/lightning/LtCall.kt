/*
 * Holds one model function call (name, JSON arguments, optional id) and reads a named argument as
 * trimmed text, boolean or whole number.
 */
package com.privarix.app.lightning

import com.google.gson.JsonObject

data class LtCall(val name: String, val args: JsonObject, val id: String? = null) {
    fun str(k: String) = args.get(k)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }?.trim() ?: ""
    fun bool(k: String): Boolean? = try { args.get(k)?.takeIf { !it.isJsonNull }?.asBoolean } catch (e: Exception) { null }
    /**
     * Goes through Double, so 3.7 truncates to 3; a missing, null or non-numeric value gives null.
     */
    fun int(k: String): Int? = try { args.get(k)?.takeIf { !it.isJsonNull }?.asDouble?.toInt() } catch (e: Exception) { null }

}
