package com.selrivan.rumima

/* opens the upload conflict dialog for a pending entry */
internal class MainActivityCloudBatchSyncConflict(
    private val activity: MainActivity,
    private val entry: PendingSync.Entry,
) : (Dropbox.Meta) -> Unit {
    /**
     * Both outcome callbacks of the dialog do nothing, so this batch does not react to the
     * decision.
     */
    override fun invoke(server: Dropbox.Meta) = activity.uploadConflictDialog(
        entry.localAbs,
        entry.cloudPath,
        server,
        MainActivityCloudBatchSyncIgnoreMeta,
        MainActivityCloudBatchSyncIgnoreString,
    )
}
