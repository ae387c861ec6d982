/*
 * Defines the exceptions an upload-session step can end in, and sessionFailure picks one of them
 * from a failed response's HTTP status and body. For a 409, lower-case tags in the error summary
 * decide the type. 429 and 5xx become TransientUploadError, and anything else stays an
 * IOException, which the uploader retries.
 */
package com.selrivan.rumima

import java.io.IOException
import org.json.JSONObject

// None of these is an IOException: ChunkedUploader retries IOExceptions, and these must reach
// its recovery (or the caller) at once.

// No allowed network for the upload right now; Dropbox reports it as [Dropbox.PAUSED].
class UploadPaused(message: String) : Exception(message)

// The commit at session finish hit a rev conflict (the cloud file changed).
class UploadConflict : Exception("upload conflict: the cloud file changed")

// 429 or 5xx: worth another try after a pause.
class TransientUploadError(message: String) : Exception(message)

// The server holds the session at [correctOffset], not where we thought.
class IncorrectOffset(val correctOffset: Long) : Exception("incorrect offset, server is at $correctOffset")

// The upload session no longer exists (expired, unknown or already closed).
class SessionGone(message: String) : Exception(message)

/**
 * Captures the digits after a "correct_offset" key anywhere in the raw body, whatever its nesting.
 */
private val OFFSET = Regex("\"correct_offset\"\\s*:\\s*(\\d+)")

// Maps a failed upload_session response to the exception ChunkedUploader acts on.
// Dropbox 409 bodies carry the tags in error_summary, e.g. "lookup_failed/incorrect_offset/..",
// and the offset in error.….correct_offset.
fun sessionFailure(code: Int, body: String): Exception {
    /**
     * The whole body is used instead when it is not JSON or its error_summary is missing or blank.
     */
    val summary = runCatching { JSONObject(body).optString("error_summary") }.getOrNull()
        ?.takeIf { it.isNotBlank() } ?: body
    /**
     * Every run of lower-case letters and underscores becomes a tag, so
     * "lookup_failed/incorrect_offset/.." yields lookup_failed and incorrect_offset. Any other
     * character splits words.
     */
    val tags = Regex("[a-z_]+").findAll(summary).map { it.value }.toSet()
    return when {
        // Order matters: a summary carrying both incorrect_offset and closed yields
        // IncorrectOffset.
        code == 409 && "incorrect_offset" in tags ->
            IncorrectOffset(OFFSET.find(body)?.groupValues?.get(1)?.toLongOrNull() ?: -1L)
        code == 409 && ("not_found" in tags || "closed" in tags) -> SessionGone("Dropbox $code: $body")
        code == 409 && "conflict" in tags -> UploadConflict()
        // Example: 503 with an empty body gives "Dropbox 503: HTTP 503". A 409 with none of the
        // known tags, or any other 4xx, falls through to the IOException.
        code == 429 || code in 500..599 -> TransientUploadError("Dropbox $code: " + body.ifBlank { "HTTP $code" })
        else -> IOException("Dropbox $code: " + body.ifBlank { "HTTP $code" })
    }
}
