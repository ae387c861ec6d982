package com.selrivan.rumima

// Tap on the Dropbox storage header: when picking a folder, switch to
// Dropbox and browse its current folder; otherwise sync and then show
// the Dropbox dialog.
internal class StorageModeHeaderAction(
    private val pickFolder: Boolean,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (pickFolder) {
            // Switch storage first so the picked folder belongs to Dropbox.
            activity.selectStorage(MainActivity.StorageMode.CLOUD)
            // Reopen the remembered Dropbox folder, still in pick mode.
            activity.showCloudBrowser(activity.cloudDir(), true)
        } else {
            activity.syncThenCloudDialog()
        }
    }
}
