/*
 * Finishes a merge once the merged map is uploaded. The path leaves the pending queue, the cloud
 * button refreshes, the summary is shown as both status and toast, and onOk receives the new
 * metadata.
 */
package com.selrivan.rumima

import android.widget.Toast

class MergeCloudIntoOpenMapCallback(
    private val activity: MainActivity,
    private val cloudPath: String,
    private val summary: String,
    private val onOk: (Dropbox.Meta) -> Unit
) : (Dropbox.Meta) -> Unit {

    override fun invoke(m: Dropbox.Meta) {
        PendingSync.remove(activity, cloudPath)
        activity.refreshCloudButton()
        activity.setInfo("🔀 Merged and synced — $summary")
        Toast.makeText(activity, "Merged both versions:\n$summary",
            Toast.LENGTH_LONG).show()
        onOk(m)
    }
}
