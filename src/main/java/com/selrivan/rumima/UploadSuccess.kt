package com.selrivan.rumima

import java.io.File

// Success continuation of a Dropbox upload: drop the temp copy, mirror
// the saved file locally under the returned metadata, remember its
// folder, report the save, clear the dirty state and release the edit.
internal class UploadSuccess(
    private val tmp: File,
    private val activity: MainActivity,
    private val cp: String,
) : (Dropbox.Meta) -> Unit {
    override fun invoke(m: Dropbox.Meta) {
        // The temp copy is no longer needed once the upload succeeded.
        tmp.delete()
        activity.mirrorToLocal(cp, m)
        // Remember the saved file's folder for the next browse or save.
        activity.setCloudDir(activity.parentDir(cp))
        activity.setInfo("☁ Saved → Dropbox ${cp.substringAfterLast('/')}")
        activity.clearDirty()
        activity.releaseEditAfterSave()
    }
}
