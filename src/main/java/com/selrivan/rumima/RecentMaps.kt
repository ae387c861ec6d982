/*
 * Keeps up to 12 recently opened maps, newest first, as a JSON array of name, kind and ref in
 * filesDir/mimas/.recent. Each change reads the list, edits it and rewrites the whole file.
 * Entries are deduplicated by ref. If reading fails the list comes back empty, and write failures
 * are ignored.
 */
package com.selrivan.rumima

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// Lista dos mapas abertos recentemente. Persistida em filesDir/mimas/.recent
// (JSON). Entrada: name (exibição), kind, ref.
object RecentMaps {
    data class Entry(val name: String, val kind: String, val ref: String)

    private const val MAX = 12

    /**
     * The folder is created on every call so that writes do not fail when it is missing.
     */
    private fun file(ctx: Context) = File(ctx.filesDir, "mimas").apply { mkdirs() }.let { File(it, ".recent") }

    fun list(ctx: Context): List<Entry> {
        return try {
            val f = file(ctx)
            if (!f.exists()) emptyList()
            else {
                // One malformed object or missing key throws, so the whole list is returned empty.
                val arr = JSONArray(f.readText())
                (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    Entry(o.getString("name"), o.getString("kind"), o.getString("ref"))
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    // Adiciona/promove ao topo (dedupe por ref)
    fun add(ctx: Context, name: String, kind: String, ref: String) {
        if (ref.isBlank()) return
        val cur = list(ctx).filterNot { it.ref == ref }.toMutableList()
        cur.add(0, Entry(name, kind, ref))
        // Entries are trimmed from the end: with 12 entries, adding a new ref makes 13 and the
        // oldest one is removed.
        while (cur.size > MAX) cur.removeAt(cur.size - 1)
        save(ctx, cur)
    }

    fun remove(ctx: Context, ref: String) = save(ctx, list(ctx).filterNot { it.ref == ref })
    fun clear(ctx: Context) = save(ctx, emptyList())

    private fun save(ctx: Context, list: List<Entry>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("name", it.name).put("kind", it.kind).put("ref", it.ref)) }
        try {
            file(ctx).writeText(arr.toString())
        } catch (_: Exception) {}
    }
}
