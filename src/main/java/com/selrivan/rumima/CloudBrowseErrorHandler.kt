/*
 * Turns a failed Dropbox folder listing into the matching recovery dialog by checking the error
 * text. A "401" goes to the connect dialog. A not-found code for a named folder offers a fresh
 * pick from root. Any other error offers Retry on the same path or a switch to local storage.
 */
package com.selrivan.rumima

import android.app.AlertDialog

internal class CloudBrowseErrorHandler(
    private val activity: MainActivity,
    private val path: String,
    private val pickFolder: Boolean
) : (String) -> Unit {
    override fun invoke(e: String) {
        // This check runs first, so a message containing both "401" and "404" is handled as an
        // auth failure.
        if (e.contains("401")) {
            activity.setInfo("☁ $e")
            activity.dropboxConnectDialog()
            return
        }
        // An empty path means root was being listed, so there is no saved folder to call moved,
        // and the error falls through to the generic dialog.
        if (path.isNotEmpty() && (e.contains("409") || e.contains("not_found") || e.contains("404"))) {
            AlertDialog.Builder(activity)
                .setTitle("☁ Folder moved or renamed")
                .setMessage("“${path}” isn't in your Dropbox anymore. Pick the folder to use now — Rumima will remember it for future opens and saves.")
                .setPositiveButton("Choose folder") { _, _ ->
                    activity.setCloudDir("")
                    activity.showCloudBrowser("", pickFolder)   // reset to root for the new pick
                }
                .setNegativeButton("Cancel", null).show()
            return
        }
        // Any other error: show it with Retry and a local fallback; the map is left untouched.
        activity.setInfo("☁ $e")
        AlertDialog.Builder(activity)
            .setTitle("☁ Could not open Dropbox")
            .setMessage("$e\n\nThe folder list could not be loaded, so there is nothing to show. Your map is untouched.")
            .setPositiveButton("Retry") { _, _ -> activity.showCloudBrowser(path, pickFolder) }
            .setNeutralButton("📁 Use Local") { _, _ ->
                activity.selectStorage(MainActivity.StorageMode.LOCAL)
                activity.showLocalBrowser(activity.localBrowseDir(), pickFolder)
            }
            .setNegativeButton("Cancel", null).show()
    }
}
