/*
 * Handles a successful upload in a batch. It removes the entry from the pending queue, records the
 * upload in the mirror ledger, bumps the shared ok count, and resumes the batch at i + 1.
 */
package com.selrivan.rumima

import java.io.File

import kotlin.jvm.internal.Ref

/* upload succeeded: dequeue, record it in the ledger and continue with the next entry */
internal class MainActivityCloudBatchSyncStepSuccess(
    private val activity: MainActivity,
    private val entry: PendingSync.Entry,
    private val file: File,
    private val ok: Ref.IntRef,
    private val i: Int,
    private val pend: List<PendingSync.Entry>,
    private val token: String,
    private val conflicts: Ref.IntRef,
    private val failed: Ref.IntRef,
    private val onDone: ((Int, Int) -> Unit)?,
    private val firstConflict: Ref.ObjectRef<PendingSync.Entry?>,
) : (Dropbox.Meta) -> Unit {
    override fun invoke(meta: Dropbox.Meta) {
        PendingSync.remove(activity, entry.cloudPath)
        // mirror the server's modification time locally
        if (meta.serverModified > 0L) file.setLastModified(meta.serverModified)
        // lastModified is read after the optional setLastModified call. The ledger therefore
        // stores the server's time when that call took effect, and otherwise the file's own time.
        // A server time of 0 leaves the file untouched.
        MirrorLedger.record(activity, entry.cloudPath, file.lastModified(), meta.serverModified, meta.rev, entry.localAbs)
        ok.element++
        CloudBatchSyncCallback.step(
            pend, activity, token, conflicts, ok, failed, onDone, firstConflict, i + 1
        )
    }
}
