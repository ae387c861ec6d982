package com.selrivan.rumima

/* Drops the stored Dropbox credentials, then updates the UI. */
suspend fun revokeDropboxAccess(activity: MainActivity) {
    DropboxOAuth.revoke(activity.applicationContext)
    // Runs the info text and button refresh on the UI thread, after revoking has completed.
    activity.runOnUiThread {
        activity.setInfo("Dropbox access revoked")
        activity.refreshCloudButton()
    }
}
