/*
 * Runs after the local copy is uploaded under kbPath. It removes the original cloudPath from the
 * pending queue, refreshes the cloud button, tells the user both paths, then hands the metadata to
 * onOk.
 */
package com.selrivan.rumima

import android.widget.Toast

class KeepBothToCloudCallback(
    private val activity: MainActivity,
    private val cloudPath: String,
    private val kbPath: String,
    private val onOk: (Dropbox.Meta) -> Unit
) : (Dropbox.Meta) -> Unit {

    override fun invoke(meta: Dropbox.Meta) {
        PendingSync.remove(activity, cloudPath)
        activity.refreshCloudButton()
        activity.setInfo("🔀 Kept both — mine → ☁ $kbPath · theirs keeps $cloudPath")
        Toast.makeText(activity, "Your version is in Dropbox as:\n$kbPath",
            Toast.LENGTH_LONG).show()
        onOk(meta)
    }
}
