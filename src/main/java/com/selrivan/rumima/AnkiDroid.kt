package com.selrivan.rumima

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File

/**
 * Thin client for the AnkiDroid database provider (com.ichi2.anki.flashcards — [AUTH]).
 * [prepare] resolves the note type + "rumima" deck once; later calls reuse the [Session].
 */
object AnkiDroid {
    private const val AUTH = "com.ichi2.anki.flashcards"
    const val PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE"

    private val NOTES: Uri = Uri.parse("content://$AUTH/notes")
    private val MODELS: Uri = Uri.parse("content://$AUTH/models")
    private val DECKS: Uri = Uri.parse("content://$AUTH/decks")
    private val MEDIA: Uri = Uri.parse("content://$AUTH/media")
    /**
     * Field separator inside the provider's "flds" column; fields are joined and split on this
     * character.
     */
    private const val SEP = "\u001F"

    data class Session(val cr: ContentResolver, val modelId: Long, val fieldCount: Int, val deckId: Long)

    fun installed(ctx: Context): Boolean =
        ctx.packageManager.resolveContentProvider(AUTH, 0) != null

    private fun Cursor.col(name: String): String {
        val i = getColumnIndex(name)
        return try { if (i >= 0) getString(i) ?: "" else "" } catch (_: Exception) { "" }
    }

    private fun Cursor.colLong(name: String): Long? {
        val i = getColumnIndex(name)
        return try { if (i >= 0) getLong(i) else null } catch (_: Exception) { null }
    }

    private fun Cursor.colInt(name: String, def: Int): Int {
        val i = getColumnIndex(name)
        return try { if (i >= 0) getInt(i) else def } catch (_: Exception) { def }
    }

    /** The "Basic" note type, or the first one found. Returns (modelId, fieldCount). */
    private fun basicModel(cr: ContentResolver): Pair<Long, Int>? {
        val cur = cr.query(MODELS, null, null, null, null) ?: return null
        cur.use { c ->
            var fallback: Pair<Long, Int>? = null
            while (c.moveToNext()) {
                val id = c.colLong("_id") ?: continue
                val name = c.col("name")
                // Never below 2, so a front and a back slot always exist; a missing column also
                // gives 2.
                val nf = c.colInt("num_fields", 2).coerceAtLeast(2)
                // The first name match wins over any earlier non-matching model; otherwise the
                // first model with an id is kept as fallback.
                if (name.contains("Basic", true) || name.contains("Einfach", true)) return id to nf
                if (fallback == null) fallback = id to nf
            }
            return fallback
        }
    }

    private fun findOrCreateDeck(cr: ContentResolver, name: String): Long? {
        cr.query(DECKS, null, null, null, null)?.use { c ->
            while (c.moveToNext()) if (c.col("deck_name") == name) c.colLong("deck_id")?.let { return it }
        }
        val v = ContentValues().apply { put("deck_name", name) }
        // The new deck id is the last segment of the returned URI; a non-numeric segment or a null
        // URI gives null.
        return cr.insert(DECKS, v)?.lastPathSegment?.toLongOrNull()
    }

    /** Resolve the note type + "rumima" deck. Returns (session, errorMessage). */
    fun prepare(ctx: Context): Pair<Session?, String?> {
        val cr = ctx.contentResolver
        return try {
            // Any provider exception, including a denied permission, falls to the catch below and
            // becomes the error message.
            val model = basicModel(cr) ?: return null to "No usable note type in AnkiDroid"
            val deckId = findOrCreateDeck(cr, "rumima") ?: return null to "Couldn't create the 'rumima' deck"
            Log.i("rumimaAnki", "session model=${model.first} fields=${model.second} deck=$deckId")
            Session(cr, model.first, model.second, deckId) to null
        } catch (e: Exception) {
            Log.e("rumimaAnki", "prepare failed", e)
            null to "${e.javaClass.simpleName}: ${e.message}"
        }
    }

    private fun fieldsBlob(s: Session, front: String, back: String): String {
        // Extra fields stay empty, e.g. fieldCount 4 gives "front␟back␟␟".
        val f = Array(s.fieldCount) { "" }
        f[0] = front
        if (s.fieldCount > 1) f[1] = back
        return f.joinToString(SEP)
    }

    /** Add a note; returns its new note id, or null if the provider returned no id. */
    fun insertNote(s: Session, front: String, back: String, tags: String): Long? {
        val v = ContentValues().apply {
            put("mid", s.modelId)
            put("flds", fieldsBlob(s, front, back))
            put("tags", tags)
        }
        // A null URI or a non-numeric last segment means no note id, so no deck move is tried.
        val noteId = s.cr.insert(NOTES, v)?.lastPathSegment?.toLongOrNull() ?: return null
        try {
            // Move the new note's card to our deck (card ord 0 for the Basic note type).
            val cardUri = Uri.parse("content://$AUTH/notes/$noteId/cards/0")
            // Failure here is only logged: the note exists already and its id is still returned.
            s.cr.update(cardUri, ContentValues().apply { put("deck_id", s.deckId) }, null, null)
        } catch (e: Exception) {
            Log.w("rumimaAnki", "deck move failed (note still added): ${e.message}")
        }
        return noteId
    }

    /** Overwrite an existing note's fields + tags. Throws on failure. */
    fun updateNote(s: Session, noteId: Long, front: String, back: String, tags: String) {
        val v = ContentValues().apply {
            put("flds", fieldsBlob(s, front, back))
            put("tags", tags)
        }
        // The returned row count is not checked; only exceptions from the provider propagate.
        s.cr.update(Uri.parse("content://$AUTH/notes/$noteId"), v, null, null)
    }

    /** Read a note's front/back/tags, or null if it's gone. */
    fun readNote(cr: ContentResolver, noteId: Long): Triple<String, String, String>? {
        cr.query(Uri.parse("content://$AUTH/notes/$noteId"), null, null, null, null)?.use { c ->
            if (!c.moveToFirst()) return null
            // A missing "flds" column gives "", so front and back both read as empty.
            val parts = c.col("flds").split(SEP)
            return Triple(parts.getOrElse(0) { "" }, parts.getOrElse(1) { "" }, c.col("tags"))
        }
        return null
    }

    /** Register an app-private file (a recording) with AnkiDroid; returns the `[sound:…]` filename, or null. */
    fun addMedia(ctx: Context, path: String): String? = try {
        val f = File(path)
        if (!f.exists()) null
        else {
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", f)
            // Grant read on the URI to AnkiDroid so its provider can open the file.
            ctx.grantUriPermission("com.ichi2.anki", uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val v = ContentValues().apply {
                put("file_uri", uri.toString())
                put("preferred_name", f.nameWithoutExtension)
            }
            // Only the text after the last '/' is kept; a blank result becomes null.
            ctx.contentResolver.insert(MEDIA, v)?.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
        }
    } catch (e: Exception) {
        Log.w("rumimaAnki", "addMedia failed for $path: ${e.message}")
        null
    }

    /** The AnkiDroid note id previously written for this uid (via its uid_ tag), or null if none/denied. */
    fun findByUid(cr: ContentResolver, uid: String): Long? = try {
        // A blank uid would search the bare tag "uid_", so it returns null at once.
        if (uid.isBlank()) null
        else {
            // The selection is passed as a search query; only the first matching note's id is
            // used.
            val cur = cr.query(NOTES, null, "tag:uid_$uid", null, null)
            cur?.use { c -> if (c.moveToFirst()) c.colLong("_id") else null }
        }
    } catch (e: Exception) {
        Log.w("rumimaAnki", "findByUid failed: ${e.message}")
        null
    }
}
