/*
 * Describes a chunked upload as start, append and finish calls, plus a place to keep an unfinished
 * session between chunks. PrefsUploadSessions stores each session as a JSON string under the
 * caller's key in its own preferences file, so the session can be found again after the process
 * restarts. The stored size and lastModified let a caller tell whether the file changed since the
 * session began.
 */
package com.selrivan.rumima

import android.content.Context
import org.json.JSONObject

// The three requests of one upload session; [R] is what finish commits to.
interface ChunkTransport<R> {
    // Opens a session with the first chunk; returns the session id.
    fun start(data: ByteArray, len: Int): String
    /**
     * offset is where this chunk starts in the file; the server refuses a value it does not hold,
     * which sessionFailure maps to IncorrectOffset.
     */
    fun append(sessionId: String, offset: Long, data: ByteArray, len: Int)
    fun finish(sessionId: String, offset: Long): R
}

// Where an unfinished session is kept between chunks, by a stable per-file key.
interface UploadSessionStore {
    fun get(key: String): UploadSessionState?
    fun put(key: String, s: UploadSessionState)
    fun remove(key: String)
}

// offset = bytes the server has confirmed; size and lastModified identify the file's version.
data class UploadSessionState(
    val sessionId: String,
    val offset: Long,
    val size: Long,
    val lastModified: Long,
    val startedAt: Long,
)

// Sessions in SharedPreferences, so an upload killed with the process resumes where it stopped.
class PrefsUploadSessions(ctx: Context) : UploadSessionStore {
    /**
     * The application context is used, so the store never holds on to an Activity.
     */
    private val prefs = ctx.applicationContext.getSharedPreferences("rumima_upload_sessions", Context.MODE_PRIVATE)

    override fun get(key: String): UploadSessionState? {
        val raw = prefs.getString(key, null) ?: return null
        // A stored string that is not valid JSON or lacks a field reads as no session rather than
        // throwing.
        return runCatching {
            val o = JSONObject(raw)
            UploadSessionState(o.getString("id"), o.getLong("offset"), o.getLong("size"),
                o.getLong("mtime"), o.getLong("started"))
        }.getOrNull()
    }

    // commit(), not apply(): the offset must be on disk before the next chunk goes out.
    override fun put(key: String, s: UploadSessionState) {
        // The short key names must match the ones get reads.
        val o = JSONObject().put("id", s.sessionId).put("offset", s.offset).put("size", s.size)
            .put("mtime", s.lastModified).put("started", s.startedAt)
        prefs.edit().putString(key, o.toString()).commit()
    }

    /**
     * Removal is also synchronous, so a finished session is gone before the caller moves on.
     */
    override fun remove(key: String) { prefs.edit().remove(key).commit() }
}
