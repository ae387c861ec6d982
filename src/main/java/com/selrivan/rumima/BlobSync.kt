package com.selrivan.rumima

import android.content.Context

/** Content-addressed media store on Dropbox: each blob is stored once under
 *  [CLOUD_ROOT], named by its sha1 and extension.  The remote index is kept as
 *  a cached NAME SET, filled by a full listing and then updated by cursor
 *  deltas.  Uploads run one file at a time. */
object BlobSync {
    const val CLOUD_ROOT = "/.rumima/blobs"

    private const val PREFS = "rumima_blobsync"
    private const val KEY_NAMES = "remote_names"
    private const val KEY_CURSOR = "remote_cursor"

    data class Blob(val kind: String, val sha1: String, val ext: String, val size: Long) {
        /**
         * With sha1 "ab12…" and ext "jpg", key is "ab12….jpg" and cloudPath is
         * "/.rumima/blobs/ab/ab12….jpg". An empty ext gives the bare sha1.
         */
        val key: String get() = if (ext.isEmpty()) sha1 else "$sha1.$ext"
        /**
         * The first two sha1 characters pick a subfolder, spreading blobs across folders.
         */
        val cloudPath: String get() = "$CLOUD_ROOT/${sha1.take(2)}/$key"
    }

    fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Cached remote blob-name set (updated by cursor deltas). */
    fun cachedNames(ctx: Context): MutableSet<String> =
        (prefs(ctx).getString(KEY_NAMES, "") ?: "")
            .split('\n').filter { it.isNotBlank() }.toMutableSet()

    /**
     * cachedNames reads this back by splitting on newlines and dropping blanks, so an empty set
     * round-trips as "". apply() updates the in-memory prefs at once and writes to disk later.
     */
    fun saveNames(ctx: Context, names: Set<String>, cursor: String) {
        prefs(ctx).edit()
            .putString(KEY_NAMES, names.joinToString("\n"))
            .putString(KEY_CURSOR, cursor)
            .apply()
    }

    /** Refresh the cached index: a full listing when no cursor is stored,
     *  otherwise a cursor delta. */
    private fun refreshIndex(
        ctx: Context, token: String,
        onOk: (Set<String>) -> Unit, onErr: (String) -> Unit
    ) {
        val cursor = prefs(ctx).getString(KEY_CURSOR, "") ?: ""
        // A blank cursor means no index has been saved yet, so a full listing rebuilds it.
        if (cursor.isBlank()) {
            Dropbox.listBlobs(token, CLOUD_ROOT, { names, c ->
                saveNames(ctx, names, c); onOk(names)
            }, onErr)
            return
        }
        Dropbox.blobDelta(token, cursor, { added, removed, c ->
            val names = cachedNames(ctx)
            names.addAll(added); names.removeAll(removed)
            saveNames(ctx, names, c); onOk(names)
        }, {
            // delta failed → full listing
            Dropbox.listBlobs(token, CLOUD_ROOT, { names, c ->
                saveNames(ctx, names, c); onOk(names)
            }, onErr)
        })
    }

    /** Current remote blob-name set (from cache). */
    fun remoteNames(ctx: Context): Set<String> = cachedNames(ctx)

    /**
     * Ensure all locally-present [blobs] exist on Dropbox.  Uploads run one
     * file at a time; [onBytes(fileIndex, uploadedInFile, totalInFile)].
     */
    fun ensureUploaded(
        ctx: Context, token: String, blobs: List<Blob>,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
        onDone: () -> Unit, onErr: (String) -> Unit,
        onBytes: (fileIndex: Int, uploaded: Long, total: Long) -> Unit = { _, _, _ -> }
    ) {
        if (blobs.isEmpty()) { onDone(); return }
        refreshIndex(ctx, token, { remote ->
            val need = blobs.filter { it.key !in remote }.distinctBy { it.key }
            if (need.isEmpty()) { onDone(); return@refreshIndex }
            val names = cachedNames(ctx)
            // The cursor is read once, before any upload, and saved back unchanged with the grown
            // name set. The next delta therefore starts before these uploads, and re-adding a name
            // to the set has no effect.
            val cursor = prefs(ctx).getString(KEY_CURSOR, "") ?: ""
            // Sequential upload; the name set grows as each file succeeds.
            fun step(i: Int) {
                // The name set is persisted only at the end or on error, not after each upload.
                if (i >= need.size) { saveNames(ctx, names, cursor); onDone(); return }
                val b = need[i]
                val f = java.io.File(Native.blobDest(b.sha1, b.ext))
                // A blob with no local file counts as done but is not added to the name set, so a
                // later run checks it again.
                if (!f.exists()) { onProgress(i + 1, need.size); step(i + 1); return }
                // Progress reports i files done before file i starts, then i + 1 after the skip or
                // the next step.
                onProgress(i, need.size)
                MediaStatus.progress(b.key, 0, f.length())
                Dropbox.upload(
                    token, b.cloudPath, f,
                    force = true,
                    onResult = { _ -> MediaStatus.finished(ctx, b.key, null); names.add(b.key); step(i + 1) },
                    onErr = { e ->
                        // waiting for Wi-Fi shows as "paused"; everything else is a real error
                        if (e == Dropbox.PAUSED) MediaStatus.paused(b.key)
                        else MediaStatus.finished(ctx, b.key, e)
                        saveNames(ctx, names, cursor)  // persist progress so far
                        onErr(e)
                    },
                    gate = MediaNet.gate(ctx),
                    sessions = PrefsUploadSessions(ctx),
                    onProgress = { done, total ->
                        MediaStatus.progress(b.key, done, total); onBytes(i, done, total)
                    },
                )
            }
            step(0)
        }, onErr)
    }

    /** Download the [blobs] missing locally into the local BlobStore.
     *  Returns (fetched, failed) counts via onDone.  `onEach` fires after
     *  every completed download. */
    fun fetchMissing(token: String, blobs: List<Blob>, onEach: () -> Unit = {}, onDone: (Int, Int) -> Unit) {
        val missing = blobs.filter { !Native.blobHave(it.sha1, it.ext) }.distinctBy { it.key }
        if (missing.isEmpty()) { onDone(0, 0); return }
        var ok = 0; var fail = 0
        fun step(i: Int) {
            if (i >= missing.size) { onDone(ok, fail); return }
            val b = missing[i]
            val dest = Native.blobDest(b.sha1, b.ext)
            // A blank destination counts as a failure without any download attempt.
            if (dest.isBlank()) { fail++; step(i + 1); return }
            val f = java.io.File(dest)
            Dropbox.download(token, b.cloudPath, f,
                { _ -> ok++; onEach(); step(i + 1) },
                { _ -> f.delete(); fail++; step(i + 1) })   // no partial files
        }
        step(0)
    }

    /** Parse a manifest's "blobs" array ({sha1, kind, ext, size} entries).
     *  Blank, "ERR:" or malformed input gives an empty list. */
    fun parseManifest(json: String?): List<Blob> {
        // Input starting with "ERR:" is an error reply, not JSON.
        if (json.isNullOrBlank() || json.startsWith("ERR:")) return emptyList()
        return try {
            val root = org.json.JSONObject(json)
            val arr = root.optJSONArray("blobs") ?: return emptyList()
            val out = mutableListOf<Blob>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val sha = o.optString("sha1")
                if (sha.isBlank()) continue
                // A missing kind defaults to "images", a missing ext to "" and a missing size to
                // 0.
                out.add(Blob(o.optString("kind", "images"), sha,
                    o.optString("ext", ""), o.optLong("size", 0)))
            }
            out
        } catch (_: Exception) { emptyList() }
    }
}
