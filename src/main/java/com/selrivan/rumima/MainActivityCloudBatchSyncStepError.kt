/*
 * Handles a failed upload in a batch. It records the error text against the entry's cloud path,
 * bumps the shared failed count, and resumes the batch at i + 1 with the same Ref holders, so the
 * totals carry forward.
 */
package com.selrivan.rumima

import kotlin.jvm.internal.Ref

/* upload failed: note the failure, count it and continue with the next entry */
internal class MainActivityCloudBatchSyncStepError(
    private val activity: MainActivity,
    private val entry: PendingSync.Entry,
    private val failed: Ref.IntRef,
    private val i: Int,
    private val pend: List<PendingSync.Entry>,
    private val token: String,
    private val conflicts: Ref.IntRef,
    private val ok: Ref.IntRef,
    private val onDone: ((Int, Int) -> Unit)?,
    private val firstConflict: Ref.ObjectRef<PendingSync.Entry?>,
) : (String) -> Unit {
    override fun invoke(err: String) {
        PendingSync.noteFailure(activity, entry.cloudPath, err)
        failed.element++
        CloudBatchSyncCallback.step(
            pend, activity, token, conflicts, ok, failed, onDone, firstConflict, i + 1
        )
    }
}
