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
        // Record the opened map as the current cloud file; clearing currentUri keeps any earlier
        // local document from being the save target.
        activity.currentFile = entry.name
        activity.currentUri = null
        activity.cloudPath = entry.path
        activity.selectRoot(); activity.refresh(); activity.clearDirty()
        activity.selectStorage(MainActivity.StorageMode.CLOUD)
        // The browser reopens in the folder that holds the map, not at the cloud root.
        activity.setCloudDir(activity.parentDir(entry.path))
        RecentMaps.add(activity, entry.name, "cloud", entry.path)
        activity.setInfo("☁ Opened ${entry.name} (Dropbox)")
        // Mirror the downloaded cloud copy locally, then fetch missing media
        // from the cloud.
        activity.mirrorCloudToLocal(entry.path, tmp, meta)
        activity.fetchMissingMedia(token)
    }
}
