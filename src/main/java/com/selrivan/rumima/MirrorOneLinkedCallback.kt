/*
 * Success path of one linked-map fetch. writeMirror puts the downloaded temp file in place, and
 * the temp file is then always deleted. FETCHED or FAILED is reported to done.
 */
package com.selrivan.rumima

import java.io.File

class MirrorOneLinkedCallback(
    private val activity: MainActivity,
    private val cp: String,
    private val dest: File,
    private val tmp: File,
    private val done: (MainActivity.LinkedOutcome) -> Unit,
) : (Dropbox.Meta) -> Unit {
    override fun invoke(meta: Dropbox.Meta) {
        val ok = activity.writeMirror(cp, dest, tmp, meta, "⇄ Linked map mirrored")
        tmp.delete()
        done(if (ok) MainActivity.LinkedOutcome.FETCHED else MainActivity.LinkedOutcome.FAILED)
    }
}
