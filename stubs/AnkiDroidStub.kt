// Stand-in for the AnkiDroid app (package com.ichi2.anki) and its database provider
// com.ichi2.anki.flashcards, guarded by com.ichi2.anki.permission.READ_WRITE_DATABASE: note types
// (models), decks (list, create), notes (Anki search with `tag:` terms, add, read, update fields and
// tags), moving a note's card to a deck, and adding media from a shared content URI. Notes keep their
// fields in one "flds" string split by U+001F, as AnkiDroid does. [install] registers it under
// Robolectric as the installed app, as the Android host would.
package com.selrivan.rumima.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

class AnkiDroidStub : ContentProvider() {
    class Model(val name: String, val numFields: Int)
    class Note(val mid: Long, var flds: String, var tags: String, var deck: Long)

    val models = linkedMapOf(1L to Model("Basic", 2), 2L to Model("Basic (and reversed card)", 2), 3L to Model("Cloze", 2))
    val decks = linkedMapOf(1L to "Default")
    val notes = linkedMapOf<Long, Note>()
    val mediaDir: File = Files.createTempDirectory("ankidroid-media").toFile()
    private var nextId = 100L

    override fun onCreate() = true

    private fun allowed() {
        if (context!!.checkCallingOrSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED)
            throw SecurityException("Permission Denial: requires $PERMISSION")
    }

    private fun seg(uri: Uri) = uri.pathSegments

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        allowed()
        val p = seg(uri)
        return when {
            p == listOf("models") -> MatrixCursor(arrayOf("_id", "name", "num_fields")).apply {
                models.forEach { (id, m) -> addRow(arrayOf(id, m.name, m.numFields)) }
            }
            p == listOf("decks") -> MatrixCursor(arrayOf("deck_id", "deck_name")).apply {
                decks.forEach { (id, name) -> addRow(arrayOf(id, name)) }
            }
            p[0] == "notes" -> MatrixCursor(arrayOf("_id", "mid", "flds", "tags")).apply {
                val hits = if (p.size > 1) notes.filterKeys { it == p[1].toLong() } else notes.filterValues { matches(it, selection) }
                hits.forEach { (id, n) -> addRow(arrayOf(id, n.mid, n.flds, " ${n.tags} ")) }
            }
            else -> throw IllegalArgumentException("unknown URI $uri")
        }
    }

    /** Anki search: every term must hold; `tag:x` holds when the note has tag x (any case); other terms search the fields. */
    private fun matches(n: Note, search: String?): Boolean = (search ?: "").split(' ').filter { it.isNotEmpty() }.all { t ->
        if (t.startsWith("tag:", true)) n.tags.split(' ').any { it.equals(t.substring(4), true) } else n.flds.contains(t, true)
    }

    override fun insert(uri: Uri, v: ContentValues?): Uri {
        allowed()
        val id = nextId++
        when (seg(uri)) {
            listOf("decks") -> decks[id] = v!!.getAsString("deck_name")
            listOf("notes") -> {
                val m = models[v!!.getAsLong("mid")] ?: throw IllegalArgumentException("no note type ${v.getAsLong("mid")}")
                val flds = v.getAsString("flds")
                require(flds.split('\u001F').size == m.numFields) { "Incorrect flds argument : $flds" }
                notes[id] = Note(v.getAsLong("mid"), flds, v.getAsString("tags") ?: "", 1L)
            }
            listOf("media") -> return Uri.withAppendedPath(uri, addMedia(Uri.parse(v!!.getAsString("file_uri")), v.getAsString("preferred_name")))
            else -> throw IllegalArgumentException("unknown URI $uri")
        }
        return Uri.withAppendedPath(uri, id.toString())
    }

    /** Copies the shared file into the media folder; an equal file keeps its name, another one gets a number. */
    private fun addMedia(src: Uri, preferred: String): String {
        val bytes = context!!.contentResolver.openInputStream(src)!!.use { it.readBytes() }
        val ext = src.lastPathSegment!!.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var n = 0
        while (true) {
            val f = File(mediaDir, preferred + (if (n > 0) "_$n" else "") + ext)
            if (!f.exists()) f.writeBytes(bytes)
            if (f.readBytes().contentEquals(bytes)) return f.name
            n++
        }
    }

    override fun update(uri: Uri, v: ContentValues?, selection: String?, args: Array<String>?): Int {
        allowed()
        val p = seg(uri)
        val n = notes[p.getOrNull(1)?.toLongOrNull()] ?: return 0
        when {
            p.size == 2 -> {
                v!!.getAsString("flds")?.let { n.flds = it }
                v.getAsString("tags")?.let { n.tags = it }
            }
            p.size == 4 && p[2] == "cards" && p[3] == "0" -> {
                val deck = v!!.getAsLong("deck_id")
                require(deck in decks) { "no deck $deck" }
                n.deck = deck
            }
            else -> return 0
        }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException()

    /**
     * Every URI has a null MIME type in this stub, whereas AnkiDroid's provider returns the
     * content type of the note, model, deck or card URI it is given.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        const val AUTHORITY = "com.ichi2.anki.flashcards"
        const val PERMISSION = "com.ichi2.anki.permission.READ_WRITE_DATABASE"

        /** Installs package com.ichi2.anki with this provider, as the host does for an installed app. */
        fun install(ctx: Context): AnkiDroidStub {
            val app = ApplicationInfo().apply { packageName = "com.ichi2.anki" }
            val info = ProviderInfo().apply {
                authority = AUTHORITY; packageName = app.packageName; name = AnkiDroidStub::class.java.name
                applicationInfo = app; exported = true; readPermission = PERMISSION; writePermission = PERMISSION
            }
            shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
                packageName = app.packageName; applicationInfo = app; providers = arrayOf(info)
            })
            return Robolectric.buildContentProvider(AnkiDroidStub::class.java).create(info).get()
        }
    }
}
