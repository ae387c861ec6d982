package com.selrivan.rumima

import android.content.Context
import android.net.Network
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

/**
 * Dropbox v2 client over plain HttpURLConnection. RPC calls send a JSON body
 * + Authorization; content endpoints put args in a Dropbox-API-Arg header.
 *
 * Auth: bearer access token.
 */
object Dropbox {

    // Chunk size for upload sessions.
    const val CHUNK = 4194304
    // Error text reported while a gated upload waits for Wi-Fi.
    const val PAUSED = "\u23f1 waiting for Wi-Fi"
    // Single-shot upload ceiling; larger files go through upload sessions.
    const val SINGLE_MAX = 8388608L
    private const val PREFS = "rumima_cloud"
    // Replaces the scheme+host of every request (api. and content.dropboxapi.com), e.g. "http://127.0.0.1:8080"; null = Dropbox.
    @Volatile var baseOverride: String? = null

    // PUBLIC metadata (rev = change token, server_modified, size).
    data class Meta(val rev: String, val serverModified: Long, val size: Long, val contentHash: String = "")
    // PUBLIC upload result.
    sealed class Upload { data class Ok(val meta: Meta) : Upload(); data class Conflict(val server: Meta) : Upload() }
    // PUBLIC remote file entry for import scanning.
    data class Entry(val name: String, val path: String)

    // Supplies the Network every connection is bound to; throws UploadPaused while uploads must wait.
    interface NetGate {
        @Throws(UploadPaused::class)
        fun network(): Network?
    }

    // PUBLIC token from SharedPreferences, else the OAuth flow's cached access token.
    fun token(ctx: Context): String? {
        // Manual token wins; else the OAuth flow's cached access token.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
            ?: DropboxOAuth.cachedAccessToken(ctx)
    }
    /**
     * Stored trimmed, so pasted whitespace does not reach the Bearer header.
     */
    fun setToken(ctx: Context, t: String) { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, t.trim()).apply() }  // PUBLIC
    fun clearToken(ctx: Context) { ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).apply() }  // PUBLIC: disconnect/sign out (manual override)

    // Recursive list of every .rmmx file from the Dropbox root.
    fun listRmmx(token: String, onOk: (List<Entry>) -> Unit, onErr: (String) -> Unit) = bg({
        val out = ArrayList<Entry>()
        // An empty path means the Dropbox root; each page holds at most 2000 entries.
        var body = JSONObject().put("path", "").put("recursive", true).put("limit", 2000).toString()
        var endpoint = "https://api.dropboxapi.com/2/files/list_folder"
        while (true) {
            val r = JSONObject(rpc(endpoint, token, body))
            val e = r.getJSONArray("entries")
            for (i in 0 until e.length()) {
                val o = e.getJSONObject(i)
                if (o.optString(".tag") == "file") {
                    val name = o.optString("name")
                    if (name.endsWith(".rmmx", true))
                        // Falls back to path_lower when path_display is absent.
                        out.add(Entry(name, o.optString("path_display", o.optString("path_lower"))))
                }
            }
            if (r.optBoolean("has_more", false)) {
                endpoint = "https://api.dropboxapi.com/2/files/list_folder/continue"
                body = JSONObject().put("cursor", r.getString("cursor")).toString()
            } else break
        }
        // Case-insensitive path order, so the list is stable whatever the server's page order.
        out.sortBy { it.path.lowercase() }
        out
    }, onOk, onErr)

    // Browse ONE level (recursive=false) · returns folders + .rmmx · files.
    data class Node(val name: String, val path: String, val isFolder: Boolean)
    fun listDir(token: String, path: String, onOk: (List<Node>) -> Unit, onErr: (String) -> Unit) = bg({
        val out = ArrayList<Node>()
        var body = JSONObject().put("path", path).put("recursive", false).put("limit", 2000).toString()
        var endpoint = "https://api.dropboxapi.com/2/files/list_folder"
        while (true) {
            val r = JSONObject(rpc(endpoint, token, body))
            val e = r.getJSONArray("entries")
            for (i in 0 until e.length()) {
                val o = e.getJSONObject(i)
                val name = o.optString("name")
                val p = o.optString("path_display", o.optString("path_lower"))
                when (o.optString(".tag")) {
                    "folder" -> out.add(Node(name, p, true))
                    "file" -> if (name.endsWith(".rmmx", true)) out.add(Node(name, p, false))
                }
            }
            if (r.optBoolean("has_more", false)) {
                endpoint = "https://api.dropboxapi.com/2/files/list_folder/continue"
                body = JSONObject().put("cursor", r.getString("cursor")).toString()
            } else break
        }
        // false sorts before true, so folders come first, then everything by case-insensitive
        // name.
        out.sortWith(compareBy<Node> { !it.isFolder }.thenBy { it.name.lowercase() })
        out
    }, onOk, onErr)

    fun createFolder(token: String, path: String, onOk: () -> Unit, onErr: (String) -> Unit) = bg({
        // autorename=false, so an existing folder fails with a 409 instead of creating a renamed
        // copy.
        rpc("https://api.dropboxapi.com/2/files/create_folder_v2", token,
            JSONObject().put("path", path).put("autorename", false).toString())
    }, { onOk() }, onErr)

    // Download a remote file to [dest]. `path` = exact Dropbox path.
    fun download(token: String, path: String, dest: File, onOk: (Meta) -> Unit, onErr: (String) -> Unit) = bg({
        val c = conn("https://content.dropboxapi.com/2/files/download", token)
        c.setRequestProperty("Dropbox-API-Arg", JSONObject().put("path", path).toString().asciiArg())
        c.setRequestProperty("Content-Type", "application/octet-stream")
        // The body here is the file itself; the metadata comes back in the Dropbox-API-Result
        // header.
        c.doOutput = false
        val code = c.responseCode
        if (code !in 200..299) {
            val err = (c.errorStream ?: c.inputStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            throw RuntimeException(
                "Dropbox $code: " + when (code) {
                    401 -> "invalid/expired token — re-run Setup Clouds"
                    409 -> "path/endpoint error: $err"
                    else -> err.ifBlank { "HTTP $code" }
                }
            )
        }
        // dest is fully written before the metadata is parsed. A missing or bad header still gives
        // an empty Meta.
        c.inputStream.use { input -> FileOutputStream(dest).use { input.copyTo(it) } }
        parseMeta(c.getHeaderField("Dropbox-API-Result"))
    }, onOk, onErr)

    // Upload a local file. expectedRev = server rev loaded/synced against; null = new.
    // force = silent overwrite → mode=overwrite;
    // otherwise mode = update(expectedRev) when rev is known, else add (never on top).
    // onResult(Ok)=success+meta; Conflict=Dropbox rev conflict+its meta.
    // onProgress (optional, fires on the MAIN thread) streams uploaded bytes.
    // Files above [SINGLE_MAX] commit through the resumable ChunkedUploader.
    fun upload(token: String, path: String, src: File, expectedRev: String? = null, force: Boolean = false,
               onResult: (Upload) -> Unit, onErr: (String) -> Unit,
               gate: NetGate? = null, sessions: UploadSessionStore? = null,
               onProgress: ((Long, Long) -> Unit)? = null, verify: Boolean = false) =
        bg({ uploadBlocking(token, path, src, expectedRev, force, gate, sessions, onProgress, verify) },
            onResult, onErr)

    // Blocking upload on the CALLER's thread (worker threads only). [gate] = bind
    // every connection to the gate's Network · [onProgress] is posted to the main
    // thread; verify = post-commit content-hash check.
    fun uploadBlocking(token: String, path: String, src: File, expectedRev: String? = null,
                       force: Boolean = false, gate: NetGate? = null,
                       sessions: UploadSessionStore? = null,
                       onProgress: ((Long, Long) -> Unit)? = null,
                       verify: Boolean = false): Upload {
        // force beats expectedRev, and a blank rev counts as unknown, so the upload adds instead
        // of updating.
        val mode: Any = when {
            force -> "overwrite"
            !expectedRev.isNullOrBlank() -> JSONObject().put(".tag", "update").put("update", expectedRev)
            else -> "add"
        }
        val total = src.length()
        // SINGLE_MAX is 8 MiB (2 × CHUNK), so a file of exactly 8388608 bytes still goes in one
        // request.
        val result = if (total <= SINGLE_MAX) uploadSingle(token, path, src, mode, gate)
        else try {
            val store = sessions ?: MemorySessions()   // in-memory sessions when no store is given
            ChunkedUploader(SessionTransport(token, path, mode, gate), store).upload(src, path) { done, size ->
                if (onProgress != null) main.post { onProgress(done, size) }
            }
        } catch (e: UploadConflict) {
            // A rev conflict found at session finish is reported the same way as a single-shot
            // 409. Its Meta is empty when the lookup fails.
            Upload.Conflict(metaBlocking(token, path))
        }
        // The check only runs when Dropbox returned a content_hash; a blank hash skips it.
        if (verify && result is Upload.Ok && result.meta.contentHash.isNotBlank() &&
            !DropboxContentHash.of(src).equals(result.meta.contentHash, true))
            throw RuntimeException("upload verification failed: Dropbox holds different content for ${src.name}")
        // Final "done" frame for the single-shot path.
        if (total <= SINGLE_MAX && onProgress != null) main.post { onProgress(total, total) }
        // Chunked uploads report progress only through the ChunkedUploader callback; no final
        // frame is posted here.
        return result
    }

    // One-request upload; a 409 conflict reports the server's current metadata.
    @Throws(UploadPaused::class, IOException::class, JSONException::class)
    private fun uploadSingle(token: String, path: String, src: File, mode: Any, gate: NetGate?): Upload {
        val c = conn("https://content.dropboxapi.com/2/files/upload", token, gate)
        val arg = JSONObject().put("path", path).put("mode", mode).put("autorename", false).put("mute", true).toString()
        c.setRequestProperty("Dropbox-API-Arg", arg.asciiArg())
        c.setRequestProperty("Content-Type", "application/octet-stream")
        c.doOutput = true
        // Fixed-length streaming sends the file as it is read, instead of buffering the whole body
        // in memory first.
        c.setFixedLengthStreamingMode(src.length())
        c.outputStream.use { out -> FileInputStream(src).use { it.copyTo(out, 65536) } }
        val code = c.responseCode
        if (code in 200..299) return Upload.Ok(parseMeta(c.inputStream.use { it.readBytes().decodeToString() }))
        val err = (c.errorStream ?: c.inputStream)?.use { it.readBytes().decodeToString() }.orEmpty()
        // Only a 409 whose body mentions "conflict" is a rev conflict; any other 409 is thrown as
        // a path error.
        if (code == 409 && err.contains("conflict")) return Upload.Conflict(metaBlocking(token, path))
        throw RuntimeException("Dropbox $code: " + when (code) {
            401 -> "invalid/expired token — re-run Setup Clouds"
            409 -> "path/endpoint error: $err"
            else -> err.ifBlank { "HTTP $code" }
        })
    }

    // Current metadata; an empty Meta when the lookup fails.
    private fun metaBlocking(token: String, path: String): Meta = try {
        parseMeta(rpc("https://api.dropboxapi.com/2/files/get_metadata", token, JSONObject().put("path", path).toString()))
    } catch (e: Exception) { Meta("", 0L, 0L) }

    // Current metadata (never fails; see metaBlocking).
    fun meta(token: String, path: String, onOk: (Meta) -> Unit, onErr: (String) -> Unit) = bg({
        metaBlocking(token, path)
    }, onOk, onErr)

    // Names of every file under [root] plus the listing cursor, paginated.
    // A missing folder (not_found) is not an error: the names so far and the last cursor.
    fun listBlobs(token: String, root: String, onOk: (Set<String>, String) -> Unit, onErr: (String) -> Unit) = bg({
        val names = HashSet<String>()
        var cursor = ""
        var body = JSONObject().put("path", root).put("recursive", true).put("limit", 2000).toString()
        var endpoint = "https://api.dropboxapi.com/2/files/list_folder"
        try {
            while (true) {
                val r = JSONObject(rpc(endpoint, token, body))
                val e = r.getJSONArray("entries")
                for (i in 0 until e.length()) {
                    val o = e.getJSONObject(i)
                    // Only the bare name is kept, so files with the same name in different
                    // subfolders count once.
                    if (o.optString(".tag") == "file") names.add(o.optString("name"))
                }
                // The cursor is kept after every page, so a not_found on a later page still
                // returns the last good cursor for blobDelta.
                cursor = r.optString("cursor", cursor)
                if (r.optBoolean("has_more", false)) {
                    endpoint = "https://api.dropboxapi.com/2/files/list_folder/continue"
                    body = JSONObject().put("cursor", cursor).toString()
                } else break
            }
        } catch (e: Exception) {
            // folder absent = not an error.
            if (e.message?.contains("not_found") != true) throw e
        }
        names to cursor
    }, { (names, cursor) -> onOk(names, cursor) }, onErr)

    // Delta since [cursor]: upserted and deleted names plus the new cursor.
    fun blobDelta(token: String, cursor: String, onOk: (Set<String>, Set<String>, String) -> Unit,
                  onErr: (String) -> Unit) = bg({
        val upserts = HashSet<String>(); val deleted = HashSet<String>()
        var cur = cursor
        while (true) {
            val r = JSONObject(rpc("https://api.dropboxapi.com/2/files/list_folder/continue",
                token, JSONObject().put("cursor", cur).toString()))
            val e = r.getJSONArray("entries")
            for (i in 0 until e.length()) {
                val o = e.getJSONObject(i)
                val n = o.optString("name")
                // A name can show up more than once in a delta; the last entry wins, so each tag
                // also removes the name from the opposite set.
                when (o.optString(".tag")) {
                    "file" -> { upserts.add(n); deleted.remove(n) }
                    "deleted" -> { deleted.add(n); upserts.remove(n) }
                }
            }
            cur = r.optString("cursor", cur)
            if (!r.optBoolean("has_more", false)) break
        }
        Triple(upserts, deleted, cur)
    }, { (up, del, cur) -> onOk(up, del, cur) }, onErr)

    fun getRev(token: String, path: String, onOk: (String) -> Unit, onErr: (String) -> Unit) = bg({
        val r = rpc("https://api.dropboxapi.com/2/files/get_metadata", token,
            JSONObject().put("path", path).toString())
        // Returns "" when the entry has no rev, for example a folder.
        JSONObject(r).optString("rev", "")
    }, onOk, onErr)

    // Off the main thread (worker); deliver on main thread. UploadPaused→PAUSED.
    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    private fun <T> bg(work: () -> T, onOk: (T) -> Unit, onErr: (String) -> Unit) {
        Thread {
            try {
                val v = work()
                main.post { onOk(v) }
            } catch (e: UploadPaused) {
                main.post { onErr(PAUSED) }
            } catch (e: Exception) {
                main.post { onErr(e.message ?: e.toString()) }
            } catch (e: OutOfMemoryError) {
                main.post { onErr("out of memory: ${e.message}") }
            }
        }.start()
    }

    fun parseMeta(json: String?): Meta {
        // Null, blank or malformed JSON all give an empty Meta instead of throwing.
        if (json.isNullOrBlank()) return Meta("", 0L, 0L)
        return try {
            val o = JSONObject(json)
            Meta(
                rev = o.optString("rev", ""),
                // Dropbox returns an ISO-8601 UTC timestamp; parse to epoch ms.
                serverModified = isoToMillis(o.optString("server_modified", "")),
                size = o.optLong("size", 0L),
                contentHash = o.optString("content_hash", ""),
            )
        } catch (e: Exception) { Meta("", 0L, 0L) }
    }

    private fun isoToMillis(s: String): Long {
        if (s.isBlank()) return 0L
        return try {
            // A new formatter is built on every call because SimpleDateFormat is not thread-safe
            // and several bg threads parse at once. Only the exact "...ssZ" shape parses;
            // fractional seconds or offsets give 0.
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            f.parse(s)?.time ?: 0L
        } catch (e: Exception) { 0L }
    }

    // HTTP header VALUES must be ASCII, so non-ASCII characters in the JSON arg
    // are written as \uXXXX escapes — ASCII paths stay byte-identical.
    private fun String.asciiArg(): String {
        val sb = StringBuilder()
        for (c in this) {
            if (c.code in 0x20..0x7E) sb.append(c)
            else sb.append("\\u%04x".format(c.code))
        }
        return sb.toString()
    }

    // A connection, optionally bound to the gate's current Network.
    // NetGate.network() may throw UploadPaused, which bg reports as [PAUSED].
    @Throws(UploadPaused::class, IOException::class)
    internal fun conn(url: String, token: String, gate: NetGate? = null): HttpURLConnection {
        val network = gate?.network()
        val u = java.net.URL(baseOverride?.let { url.replaceFirst(Regex("^https://[^/]+"), it.trimEnd('/')) } ?: url)
        // With a Network, the socket is routed over it; with no gate or a null network, the
        // default route is used.
        val c = (network?.openConnection(u) ?: u.openConnection()) as HttpURLConnection
        c.requestMethod = "POST"
        c.setRequestProperty("Authorization", "Bearer $token")
        // Connect timeout 15 s, read timeout 30 s.
        c.connectTimeout = 15000; c.readTimeout = 30000
        return c
    }

    // RPC: JSON body, JSON response.
    @Throws(UploadPaused::class, IOException::class)
    private fun rpc(url: String, token: String, jsonBody: String): String {
        // RPC calls never pass a gate, so they are not bound to the gate's Network and never throw
        // UploadPaused.
        val c = conn(url, token)
        c.setRequestProperty("Content-Type", "application/json")
        c.doOutput = true
        c.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
        return readOrThrow(c) { it.readBytes().decodeToString() }
    }

    @Throws(IOException::class)
    private inline fun <T> readOrThrow(c: HttpURLConnection, reader: (java.io.InputStream) -> T): T {
        val code = c.responseCode
        if (code in 200..299) return c.inputStream.use { reader(it) }
        val err = (c.errorStream ?: c.inputStream)?.use { it.readBytes().decodeToString() }.orEmpty()
        throw RuntimeException("Dropbox $code: " + when (code) {
            401 -> "invalid/expired token — re-run Setup Clouds"
            409 -> "path/endpoint error: $err"
            else -> err.ifBlank { "HTTP $code" }
        })
    }

    private const val KEY_TOKEN = "dropbox_token"

    // --- chunked upload -------------------------------------------------------
    // Above [SINGLE_MAX] every commit goes through upload_session/start ·
    // append_v2 · finish; ChunkedUploader resumes from the store's saved offset.

    private class MemorySessions : UploadSessionStore {
        private val m = HashMap<String, UploadSessionState>()
        /**
         * A fresh map per upload call, so nothing saved here outlives that upload.
         */
        override fun get(key: String) = m[key]
        override fun put(key: String, s: UploadSessionState) { m[key] = s }
        override fun remove(key: String) { m.remove(key) }
    }

    // Pins the commit shape (mode) for the whole session, including resumes.
    private class SessionTransport(
        private val token: String,
        private val path: String,
        private val mode: Any,
        private val gate: NetGate?,
    ) : ChunkTransport<Upload> {

        override fun start(data: ByteArray, len: Int): String {
            // close=false leaves the session open for later appends.
            val arg = JSONObject().put("close", false)
            return JSONObject(send("upload_session/start", arg, data, len)).getString("session_id")
        }

        override fun append(sessionId: String, offset: Long, data: ByteArray, len: Int) {
            val arg = JSONObject().put("cursor", cursor(sessionId, offset)).put("close", false)
            send("upload_session/append_v2", arg, data, len)
        }

        override fun finish(sessionId: String, offset: Long): Upload {
            val commit = JSONObject().put("path", path).put("mode", mode)
                .put("autorename", false).put("mute", true)
            val arg = JSONObject().put("cursor", cursor(sessionId, offset)).put("commit", commit)
            // finish carries no body; the data was already sent by start and append.
            return Upload.Ok(parseMeta(send("upload_session/finish", arg, ByteArray(0), 0)))
        }

        @Throws(JSONException::class)
        private fun cursor(id: String, offset: Long) =
            JSONObject().put("session_id", id).put("offset", offset)

        // One content-endpoint request with a fixed-length body; the connection
        // is disconnected once the request has been sent.
        @Throws(Exception::class)
        private fun send(endpoint: String, arg: JSONObject, data: ByteArray, len: Int): String {
            val c = conn("https://content.dropboxapi.com/2/files/$endpoint", token, gate)
            c.setRequestProperty("Dropbox-API-Arg", arg.toString().asciiArg())
            c.setRequestProperty("Content-Type", "application/octet-stream")
            c.doOutput = true
            // The length must match len exactly, or the request fails.
            c.setFixedLengthStreamingMode(len)
            try {
                c.outputStream.use { it.write(data, 0, len) }
                val code = c.responseCode
                if (code in 200..299) return c.inputStream.use { it.readBytes().decodeToString() }
                val err = (c.errorStream ?: c.inputStream)?.use { it.readBytes().decodeToString() }.orEmpty()
                throw sessionFailure(code, err)
            } finally { c.disconnect() }
        }
    }
}
