/*
 * After a successful Dropbox upload, deletes the temp file and mirrors the saved copy locally. It
 * makes the file's parent the current cloud folder, reports the save, then clears dirty and edit
 * state.
 */
package com.selrivan.rumima

import java.io.File

internal class UploadSavedCallback(private val tmp: File, private val activity: MainActivity, private val cp: String) : (Dropbox.Meta) -> Unit {
    override fun invoke(m: Dropbox.Meta) {
        tmp.delete(); activity.mirrorToLocal(cp, m); activity.setCloudDir(activity.parentDir(cp)); activity.setInfo("☁ Saved → Dropbox ${cp.substringAfterLast('/')}")
        activity.clearDirty(); activity.releaseEditAfterSave()
    }
}
