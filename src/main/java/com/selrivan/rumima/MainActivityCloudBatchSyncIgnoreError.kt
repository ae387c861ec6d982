/*
 * Takes an error message and discards it.
 */
package com.selrivan.rumima

/** No-op error callback. */
internal object MainActivityCloudBatchSyncIgnoreError : (String) -> Unit {
    override fun invoke(value: String) = run { }
}
