package com.selrivan.rumima

/** Ignores the batch counts and runs the optional completion callback. */
internal class MainActivityBatchSyncDone(
    private val onDone: (() -> Unit)?,
) : (Int, Int) -> Unit {
    override fun invoke(
        synced: Int,
        failed: Int
    ) {
        // The two counts are dropped, so the callback cannot tell success from failure.
        onDone?.invoke()
    }
}
