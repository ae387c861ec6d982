/*
 * When a download fails, deletes the partial "theirs" file, then passes the error with context to
 * onErr.
 */
package com.selrivan.rumima

import java.io.File

class DownloadFailedCallback(
    private val theirs: File,
    private val onErr: (String) -> Unit
) : (String) -> Unit {

    override fun invoke(e: String) {
        theirs.delete()
        onErr("could not download their version: $e")
    }
}
