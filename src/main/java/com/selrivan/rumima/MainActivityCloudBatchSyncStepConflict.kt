/*
 * Handles a batch entry whose cloud copy changed. It notes a failure for the entry's cloud path,
 * bumps the shared conflict count, keeps the first entry that conflicted, and then resumes the
 * batch at i + 1. The Ref holders are shared by the batch's step callbacks, so counts build up
 * across entries.
 */
package com.selrivan.rumima

import kotlin.jvm.internal.Ref

/* cloud copy changed: note it, count it, remember the first one and continue */
internal class MainActivityCloudBatchSyncStepConflict(
    private val activity: MainActivity,
    private val entry: PendingSync.Entry,
    private val conflicts: Ref.IntRef,
    private val firstConflict: Ref.ObjectRef<PendingSync.Entry?>,
    private val i: Int,
    private val pend: List<PendingSync.Entry>,
    private val token: String,
    private val ok: Ref.IntRef,
    private val failed: Ref.IntRef,
    private val onDone: ((Int, Int) -> Unit)?,
) : (Dropbox.Meta) -> Unit {
    override fun invoke(meta: Dropbox.Meta) {
        PendingSync.noteFailure(activity, entry.cloudPath, "cloud changed — needs a decision")
        conflicts.element++
        if (firstConflict.element == null) firstConflict.element = entry
        CloudBatchSyncCallback.step(
            pend, activity, token, conflicts, ok, failed, onDone, firstConflict, i + 1
        )
    }
}
