/*
 * Merges the downloaded server copy into the local map once the server metadata is known, then
 * saves and uploads the result. A native merge failure deletes the download and leaves the local
 * file and its queue entry untouched. On success the view is refreshed, the map is written, the
 * mirror state is recorded and the map is pushed, and MergeCloudIntoOpenMapCallback finishes up.
 */
package com.selrivan.rumima

import android.widget.Toast
import java.io.File

class MergeCloudCopyCallback(
    private val theirs: File,
    private val activity: MainActivity,
    private val localAbs: String,
    private val onErr: (String) -> Unit,
    private val cloudPath: String,
    private val token: String,
    private val onOk: (Dropbox.Meta) -> Unit
) : (Dropbox.Meta) -> Unit {

    override fun invoke(server: Dropbox.Meta) {
        // The native result is "ERR:<reason>" on failure, otherwise "ok:<summary>".
        val code = Native.mergeCloudCopy(theirs.absolutePath)
        if (code.startsWith("ERR:")) {
            theirs.delete()
            val why = code.removePrefix("ERR:").trim()
            activity.setInfo("🔀 Merge failed: $why")
            Toast.makeText(activity,
                "Merge not possible:\n$why\n\nYour copy is unchanged and still queued.",
                Toast.LENGTH_LONG).show()
            return
        }
        val summary = code.removePrefix("ok:").trim()
        /* On conflicts, keep the server version beside the local file as
           "cloud__<name>". */
        if (summary.contains("conflict", ignoreCase = true))
            // Example: local /maps/site gets its server copy as /maps/cloud__site; runCatching
            // swallows a failed copy.
            File(File(localAbs).parentFile, "cloud__" + File(localAbs).name)
                .let { dest -> runCatching { theirs.copyTo(dest, overwrite = true) } }
        theirs.delete()
        activity.refresh()
        activity.markDirty()
        // A failed save stops before clearDirty, so the map stays dirty and nothing is uploaded.
        if (!activity.writeMapForSync(localAbs, true)) {
            onErr("merged, but the local save failed"); return
        }
        activity.clearDirty()
        activity.setInfo("🔀 Merged ($summary) — uploading…")
        // Records the saved file's modification time with the server's time and rev before the
        // upload starts.
        MirrorLedger.record(activity, cloudPath, File(localAbs).lastModified(),
            server.serverModified, server.rev, localAbs)
        activity.pushToCloud(token, localAbs, cloudPath,
            MergeCloudIntoOpenMapCallback(activity, cloudPath, summary, onOk),
            onErr)
    }
}
