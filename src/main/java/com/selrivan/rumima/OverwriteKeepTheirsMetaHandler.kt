package com.selrivan.rumima

import java.io.File

class OverwriteKeepTheirsMetaHandler(
    private val activity: MainActivity,
    private val tmp: File,
    private val token: String,
    private val localAbs: String,
    private val cloudPath: String,
    private val onErr: (String) -> Unit,
    private val onOk: (Dropbox.Meta) -> Unit
) : (Dropbox.Meta) -> Unit {
    override fun invoke(theirs: Dropbox.Meta) {
        // Any failure in keeping their version becomes an empty path, which cancels the overwrite
        // below.
        val kept = runCatching { Native.keepForeignVersion(localAbs, tmp.absolutePath, "cloud") }
            .getOrDefault("")
        // The downloaded copy is no longer needed either way, so it is deleted before the branch.
        tmp.delete()
        if (kept.isBlank()) {
            // Fail CLOSED: without a safe copy of their version, writing
            // ours would destroy the only copy. Try again later.
            activity.setInfoLoud("⚠ Overwrite CANCELLED — their version downloaded but could not " +
                "be saved beside your map, so overwriting would have lost it for good. The " +
                "map is still queued; try again.")
        } else {
            // Their version is kept — now it is safe to write.
            activity.setInfo("☁ Their version kept — uploading yours…")
            // The last argument forces the upload over the newer cloud copy, and it is reached
            // only after their version is saved.
            activity.pushToCloud(token, localAbs, cloudPath,
                KeptTheirsOk(onOk, activity, kept), onErr, true)  // explicit overwrite
        }
    }
}
