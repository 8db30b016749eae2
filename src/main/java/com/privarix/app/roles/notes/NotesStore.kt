package com.privarix.app.roles.notes

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The notes, kept in a JSON file under filesDir, newest first. */
object NotesStore {
    data class Note(val id: Long, val title: String, val body: String, val at: Long)

    private fun file(c: Context) = File(c.filesDir, "notes.json")

    @Synchronized
    fun all(c: Context): List<Note> = try {
        val arr = JSONArray(file(c).takeIf { it.isFile }?.readText() ?: "[]")
        List(arr.length()) { arr.getJSONObject(it) }.map {
            Note(it.optLong("id"), it.optString("title"), it.optString("body"), it.optLong("at"))
        }.sortedByDescending { it.at }
    } catch (_: Exception) { emptyList() }

    /** Notes whose title or body holds the query, ignoring case; all notes for a blank query. */
    fun search(c: Context, query: String): List<Note> {
        val q = query.trim()
        if (q.isEmpty()) return all(c)
        return all(c).filter { it.title.contains(q, ignoreCase = true) || it.body.contains(q, ignoreCase = true) }
    }

    /** Saves a new note or replaces the one with the same id. */
    @Synchronized
    fun save(c: Context, note: Note) = write(c, listOf(note) + all(c).filterNot { it.id == note.id })

    @Synchronized
    fun delete(c: Context, id: Long) = write(c, all(c).filterNot { it.id == id })

    private fun write(c: Context, notes: List<Note>) {
        val arr = JSONArray()
        notes.forEach { arr.put(JSONObject().put("id", it.id).put("title", it.title).put("body", it.body).put("at", it.at)) }
        val tmp = File(c.filesDir, "notes.json.tmp")
        tmp.writeText(arr.toString())
        tmp.renameTo(file(c))
    }
}
