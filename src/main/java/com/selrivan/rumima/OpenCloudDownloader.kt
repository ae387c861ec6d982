/*
 * Starts a Dropbox download of the chosen cloud entry into a cache file and passes that same file
 * to the success handler (OpenCloudMetaHandler) and the failure handler (OpenCloudErrorHandler).
 */
package com.selrivan.rumima

import java.io.File

// Downloads a cloud map into the cache and opens it.
class OpenCloudDownloader(
    private val activity: MainActivity,
    private val entry: Dropbox.Entry,
    private val token: String
) : () -> Unit {
    override fun invoke() {
        activity.setInfo("☁ Downloading ${entry.name}…")
        // Every cloud open reuses this one cache file name.
        val tmp = File(activity.cacheDir, "cloud_open.rmmx")
        Dropbox.download(
            token, entry.path, tmp,
            OpenCloudMetaHandler(activity, tmp, entry, token),
            OpenCloudErrorHandler(tmp, activity)
        )
    }
}
