/*
 * When folder creation fails, shows the error in the info line and in a long toast, then reopens
 * the cloud browser at the same parent and mode.
 */
package com.selrivan.rumima

import android.widget.Toast

class PromptNewFolderFailed(
    private val activity: MainActivity,
    private val parent: String,
    private val pickFolder: Boolean
) : (String) -> Unit {
    override fun invoke(e: String) {
        activity.setInfo("☁ $e")
        Toast.makeText(activity, "Couldn't create folder: $e", Toast.LENGTH_LONG).show()
        activity.showCloudBrowser(parent, pickFolder)
    }
}
