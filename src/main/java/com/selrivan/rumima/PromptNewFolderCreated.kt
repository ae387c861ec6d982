package com.selrivan.rumima

// Reports the created folder and reopens the cloud browser.
class PromptNewFolderCreated(
    private val activity: MainActivity,
    private val name: String,
    private val parent: String,
    private val pickFolder: Boolean
) : () -> Unit {
    override fun invoke() {
        activity.setInfo("☁ Created $name")
        // The browser reopens at the parent so the new folder appears in the listing, in the same
        // pick mode.
        activity.showCloudBrowser(parent, pickFolder)
    }
}
