package com.selrivan.rumima

// Reports the created folder and reopens the cloud browser.
class PromptNewFolderCreated(
    private val activity: MainActivity,
    private val name: String,
    private val parent: String,
    private val pickFolder: Boolean
) : () -> Unit {
    override fun invoke() {
        val a = activity
        val name = name
        val parent = parent
        val pickFolder = pickFolder
        a.setInfo("☁ Created $name")
        // The browser reopens at the parent so the new folder appears in the listing, in the same
        // pick mode.
        a.showCloudBrowser(parent, pickFolder)
    }
}
