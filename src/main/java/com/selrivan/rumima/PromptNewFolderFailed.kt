package com.selrivan.rumima

import android.widget.Toast

class PromptNewFolderFailed(
    private val activity: MainActivity,
    private val parent: String,
    private val pickFolder: Boolean
) : (String) -> Unit {
    override fun invoke(e: String) {
        val a = activity
        val parent = parent
        val pickFolder = pickFolder
        a.setInfo("☁ $e")
        Toast.makeText(a, "Couldn't create folder: $e", Toast.LENGTH_LONG).show()
        // The browser still reopens at the parent, so the user can retry or choose another folder.
        a.showCloudBrowser(parent, pickFolder)
    }
}
