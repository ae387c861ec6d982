/*
 * Runs a queued batch upload once a Dropbox token arrives. invoke marks the batch as started and
 * creates shared counters, then step uploads the pending entries strictly in order, each upload
 * callback posting the next index, and finish reports totals once the index passes the end. The
 * counters and the first conflict are held in Ref boxes, so every callback in the chain updates
 * the same values. Entries whose local file no longer exists are dropped from the queue without an
 * upload.
 */
package com.selrivan.rumima

import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Setting started lets the code that owns that ref tell that the token callback has run.
 */
class CloudBatchSyncCallback(
    private val started: Ref.BooleanRef,
    private val pend: List<PendingSync.Entry>,
    private val activity: MainActivity,
    private val onDone: ((Int, Int) -> Unit)?
) : (String) -> Unit {

    override fun invoke(token: String) {
        started.element = true
        val synced = Ref.IntRef()
        val failed = Ref.IntRef()
        val conflicts = Ref.IntRef()
        val firstConflict = Ref.ObjectRef<PendingSync.Entry?>()
        // Index 0 starts the chain; the counters begin at zero and firstConflict at null, which
        // are the Ref defaults.
        step(pend, activity, token, conflicts, synced, failed, onDone, firstConflict, 0)
    }
    /* Walks the queue one entry at a time; the upload callbacks continue
       with the next index. */
    companion object {
        /**
         * Clears the running flag, then picks the message by priority: any conflict first, then a
         * clean run with an empty queue, then a clean run with entries left, then failures.
         * Example: 3 synced, 0 failed and 2 still in PendingSync gives "3 synced ✓ · 2 still
         * queued".
         */
        private fun finish(activity: MainActivity, conflicts: Ref.IntRef, synced: Ref.IntRef, failed: Ref.IntRef, onDone: ((Int, Int) -> Unit)?, firstConflict: Ref.ObjectRef<PendingSync.Entry?>, token: String) {
            activity.batchSyncRunning = false
            activity.refreshCloudButton()
            val left = PendingSync.count(activity)
            activity.setInfo(
                if (conflicts.element > 0)
                    "☁ Cloud.Batch.Sync — ${synced.element} synced · ${conflicts.element} need a decision"
                else if (failed.element == 0 && left == 0)
                    "☁ Cloud.Batch.Sync done — ${synced.element} map(s) synced ✓"
                else if (failed.element == 0)
                    "☁ Cloud.Batch.Sync — ${synced.element} synced ✓ · $left still queued"
                else
                    "☁ Cloud.Batch.Sync — ${synced.element} synced · ${failed.element} failed (still queued, will retry)"
            )
            // onDone receives only the synced and failed counts; conflicts are not passed.
            onDone?.invoke(synced.element, failed.element)
            // Surface at most one conflict prompt right away.
            firstConflict.element?.let { fc ->
                Dropbox.meta(token, fc.cloudPath,
                    MainActivityCloudBatchSyncConflict(activity, fc),
                    MainActivityCloudBatchSyncIgnoreError)
            }
        }
        fun step(pend: List<PendingSync.Entry>, activity: MainActivity, token: String, conflicts: Ref.IntRef, synced: Ref.IntRef, failed: Ref.IntRef, onDone: ((Int, Int) -> Unit)?, firstConflict: Ref.ObjectRef<PendingSync.Entry?>, i: Int) {
            // Past the last index the batch ends; an empty pend list ends it on the first call.
            if (i >= pend.size) { finish(activity, conflicts, synced, failed, onDone, firstConflict, token); return }
            val ent = pend[i]
            val f = File(ent.localAbs)
            if (!f.exists()) {          // deleted since it was queued: drop from the queue
                PendingSync.remove(activity, ent.cloudPath)
                // Posting to batchHandler runs the next step as a new handler message instead of
                // nesting the call.
                activity.batchHandler.post { step(pend, activity, token, conflicts, synced, failed, onDone, firstConflict, i + 1) }
                return
            }
            // Progress is 1-based, so the third of five entries shows 3/5.
            activity.setInfo("☁ Cloud.Batch.Sync ${i + 1}/${pend.size} — ${f.name}…")
            // The next index is started by one of these three callbacks, so step returns right
            // after starting the upload.
            activity.pushToCloud(token, ent.localAbs, ent.cloudPath,
                MainActivityCloudBatchSyncStepSuccess(activity, ent, f, synced, i, pend, token, conflicts, failed, onDone, firstConflict),
                MainActivityCloudBatchSyncStepError(activity, ent, failed, i, pend, token, conflicts, synced, onDone, firstConflict),
                onConflict = MainActivityCloudBatchSyncStepConflict(activity, ent, conflicts, firstConflict, i, pend, token, synced, failed, onDone))
        }
    }
}
