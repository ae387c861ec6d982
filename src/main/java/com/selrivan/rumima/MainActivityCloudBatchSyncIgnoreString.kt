/*
 * A do-nothing message callback passed to the upload conflict dialog.
 */
package com.selrivan.rumima

/* no-op callback */
internal object MainActivityCloudBatchSyncIgnoreString : (String) -> Unit {
    override fun invoke(msg: String) {
    }
}
