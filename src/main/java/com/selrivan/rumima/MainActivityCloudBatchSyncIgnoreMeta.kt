/*
 * A do-nothing metadata callback passed to the upload conflict dialog.
 */
package com.selrivan.rumima

/* no-op callback */
internal object MainActivityCloudBatchSyncIgnoreMeta : (Dropbox.Meta) -> Unit {
    override fun invoke(meta: Dropbox.Meta) {
    }
}
