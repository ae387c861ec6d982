package com.selrivan.rumima

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Drives one resumable upload: reads `chunkBytes` slices of the file and hands each to
 * [transport], persisting the session after every chunk so a kill + re-open continues from
 * the last confirmed offset rather than byte 0. The transport is a parameter and the store is
 * [UploadSessionStore]; the resume/correctness logic is entirely here.
 *
 * Only one chunk is in flight per upload: the next `append` is issued after the previous one returns.
 */
class ChunkedUploader<R>(
    private val transport: ChunkTransport<R>,
    private val store: UploadSessionStore,
    val chunkBytes: Int = DEFAULT_CHUNK,
    private val attempts: Int = 4,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    init {
        // A zero chunk would read 0 bytes per pass, so the offset would never advance and the
        // append loop would never end.
        require(chunkBytes > 0)
    }

    /**
     * Upload [file] under [key] (a stable per-file id).
     * Throws when retries run out (leaving the persisted session in place so a later run resumes)
     * or when recovery gives up. [onProgress] receives (offsetBytes, fileBytes) after each confirmed
     * chunk. If the file's identity changed (size/mtime) or the session is stale, the saved
     * session is discarded and a fresh one is started from byte 0.
     */
    fun upload(file: File, key: String, onProgress: (Long, Long) -> Unit = { _, _ -> }): R {
        val totalSize = file.length()
        val fileMtime = file.lastModified()
        var state = store.get(key)?.takeIf {
            // A saved session is reused only if size and mtime still match, its offset lies within
            // the file and it is younger than SESSION_MAX_AGE_MS; anything else counts as stale.
            it.size == totalSize && it.lastModified == fileMtime &&
                it.offset in 0..totalSize && now() - it.startedAt < SESSION_MAX_AGE_MS
        }
        if (state == null) store.remove(key)
        val buf = ByteArray(chunkBytes)
        var offsetFixes = 0
        var restarts = 0
        RandomAccessFile(file, "r").use { raf ->
            while (true) {
                try {
                    if (state == null) {
                        // The first chunk travels with start, so a fresh session begins at offset
                        // n, not 0. An empty file sends n = 0, skips the append loop and goes
                        // straight to finish.
                        val n = read(raf, 0, buf, totalSize)
                        val sessionId = retrying { transport.start(buf, n) }
                        state = UploadSessionState(sessionId, n.toLong(), totalSize, fileMtime, now())
                        store.put(key, state)
                        onProgress(state.offset, totalSize)
                    }
                    var st = state!!
                    while (st.offset < totalSize) {
                        val chunkSize = read(raf, st.offset, buf, totalSize)
                        // The offset is pinned before the call, so every retry resends the same
                        // range.
                        val off = st.offset
                        retrying { transport.append(st.sessionId, off, buf, chunkSize) }
                        st = st.copy(offset = off + chunkSize)
                        state = st
                        // Persisting after each confirmed chunk is what lets a killed run resume
                        // from here.
                        store.put(key, state)
                        onProgress(state.offset, totalSize)
                    }
                    val result = retrying { transport.finish(st.sessionId, totalSize) }
                    store.remove(key)
                    return result
                } catch (e: IncorrectOffset) {
                    val fixed = e.correctOffset
                    // A server offset is accepted only within 0..totalSize and at most
                    // MAX_OFFSET_FIXES times.
                    if (++offsetFixes <= MAX_OFFSET_FIXES && fixed in 0..totalSize) {
                        state = state!!.copy(offset = fixed)
                        store.put(key, state)
                    } else {
                        store.remove(key)
                        throw IOException("upload session out of step (server offset ${e.correctOffset} of $totalSize)")
                    }
                } catch (e: SessionGone) {
                    // The session is gone: forget it and start this file fresh.
                    store.remove(key)
                    if (++restarts > MAX_RESTARTS) throw IOException("upload session lost again: ${e.message}")
                    state = null
                }
            }
        }
    }

    /** Fill [buf] from [offset] up to the chunk size (never past EOF), read exactly that many bytes. */
    private fun read(raf: RandomAccessFile, offset: Long, buf: ByteArray, fileSize: Long): Int {
        // For example, a 10 MiB file at offset 8 MiB with 4 MiB chunks reads 2 MiB.
        val toRead = minOf(buf.size.toLong(), fileSize - offset).toInt()
        raf.seek(offset)
        var done = 0
        while (done < toRead) {
            val n = raf.read(buf, done, toRead - done)
            // A shrunken file restarts the upload, and MAX_RESTARTS limits how often.
            if (n < 0) throw SessionGone("file shrank while uploading")
            done += n
        }
        return toRead
    }

    /** Runs [call] up to [attempts] times, doubling the pause between tries. */
    private fun <T> retrying(call: () -> T): T {
        var last: Exception? = null
        for (i in 1..attempts) {
            // With 4 attempts the pauses are 1 s, 2 s and 4 s; there is none before the first try.
            if (i > 1) sleep(BACKOFF_MS shl (i - 2))
            try {
                return call()
            } catch (t: TransientUploadError) {
                last = t
            } catch (t: IOException) {
                last = t
            }
        }
        // If attempts is below 1, the call never runs and this generic error is thrown.
        throw last ?: IOException("upload failed")
    }

    companion object {
        /** 4 MiB. */
        const val DEFAULT_CHUNK = 4 * 1024 * 1024
        const val BACKOFF_MS = 1_000L
        /** Drop a saved session after 6 days. */
        const val SESSION_MAX_AGE_MS = 6L * 24 * 60 * 60 * 1000
        /** Bound recovery so a broken server can't loop us forever: a few offset fixes, a few restarts. */
        private const val MAX_OFFSET_FIXES = 8
        private const val MAX_RESTARTS = 2
    }
}
