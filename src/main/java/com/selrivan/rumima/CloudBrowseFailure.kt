package com.selrivan.rumima

import android.app.AlertDialog
import android.content.DialogInterface

// Failure path for the Dropbox folder browser: a 401 asks to reconnect,
// a folder that no longer exists offers to pick one from the Dropbox
// root, and any other error offers retry or switching to local storage.
internal class CloudBrowseFailure(
    private val activity: MainActivity,
    private val path: String,
    private val pickFolder: Boolean,
) : (String) -> Unit {
    override fun invoke(e: String) {
        when {
            // Matching is by substring of the error text, and 401 is tested first, so a message
            // holding both 401 and 404 counts as an auth failure.
            e.contains("401") -> {
                activity.setInfo("☁ $e")
                activity.dropboxConnectDialog()
            }
            // An empty path is already the root, which this branch would only reopen, so root
            // errors get the retry dialog instead.
            path.isNotEmpty() &&
                (e.contains("409") || e.contains("not_found") || e.contains("404")) ->
                AlertDialog.Builder(activity)
                    .setTitle("☁ Folder moved or renamed")
                    .setMessage(
                        "“$path” isn't in your Dropbox anymore. Pick the folder to use now — Rumima will remember it for future opens and saves.")
                    .setPositiveButton("Choose folder") {
                            _: DialogInterface?, _: Int ->
                        activity.setCloudDir("")
                        activity.showCloudBrowser("", pickFolder)
                    }
                    .setNegativeButton("Cancel", null).show()
            else -> {
                activity.setInfo("☁ $e")
                AlertDialog.Builder(activity)
                    .setTitle("☁ Could not open Dropbox")
                    .setMessage(
                        "$e\n\nThe folder list could not be loaded, so there is nothing to show. " +
                            "Your map is untouched.")
                    .setPositiveButton("Retry") {
                            _: DialogInterface?, _: Int ->
                        activity.showCloudBrowser(path, pickFolder)
                    }
                    .setNeutralButton("📁 Use Local") {
                            _: DialogInterface?, _: Int ->
                        activity.selectStorage(MainActivity.StorageMode.LOCAL)
                        // Storage is switched before browsing, so the local browser opens in local
                        // mode.
                        activity.showLocalBrowser(activity.localBrowseDir(), pickFolder)
                    }
                    .setNegativeButton("Cancel", null).show()
            }
        }
    }
}
