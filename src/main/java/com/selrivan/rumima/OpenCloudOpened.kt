package com.selrivan.rumima

import java.io.File

// Continuation for the opened (parsed OK) case.
class OpenCloudOpened(
    private val activity: MainActivity,
    private val entry: Dropbox.Entry,
    private val tmp: File,
    private val meta: Dropbox.Meta,
    private val token: String
) : () -> Unit {
    override fun invoke() {
        val a = activity
        val entry = entry
        val tmp = tmp
        val meta = meta
        val token = token
        // Record the opened map as the current cloud file; clearing currentUri keeps any earlier
        // local document from being the save target.
        a.currentFile = entry.name
        a.currentUri = null
        a.cloudPath = entry.path
        a.selectRoot(); a.refresh(); a.clearDirty()
        a.selectStorage(MainActivity.StorageMode.CLOUD)
        // The browser reopens in the folder that holds the map, not at the cloud root.
        a.setCloudDir(a.parentDir(entry.path))
        RecentMaps.add(a, entry.name, "cloud", entry.path)
        a.setInfo("☁ Opened ${entry.name} (Dropbox)")
        // Mirror the downloaded cloud copy locally, then fetch missing media
        // from the cloud.
        a.mirrorCloudToLocal(entry.path, tmp, meta)
        a.fetchMissingMedia(token)
    }
}
