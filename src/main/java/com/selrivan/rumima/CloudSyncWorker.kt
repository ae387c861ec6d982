package com.selrivan.rumima

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * WorkManager job that pushes the maps queued in [PendingSync] to Dropbox.
 * Entries that upload are removed from the queue, conflicts stay queued
 * with a note, and any other failure makes the pass ask for a retry.
 */
class CloudSyncWorker(
    ctx: Context,
    params: WorkerParameters
) : Worker(ctx, params) {

    override fun doWork(): Result {
        val ctx = applicationContext
        if (PendingSync.count(ctx) == 0) return Result.success()
        // Success rather than retry, so no backoff loop runs while disconnected. The next periodic
        // pass checks again.
        if (!DropboxOAuth.isConnected(ctx)) return Result.success() // nothing we may act on

        // Any failure here is ignored and the pass still goes on.
        runCatching { Native.configInit(ctx.filesDir.absolutePath) }

        val token = DropboxOAuth.validAccessToken(ctx)
            ?: return Result.retry() // no usable token — retry later

        var failed = 0
        for (e in PendingSync.all(ctx)) {
            val f = File(e.localAbs)
            // A missing local file drops its entry, keyed by cloudPath, without any upload.
            if (!f.exists()) { PendingSync.remove(ctx, e.cloudPath); continue } // deleted; nothing to keep
            when (pushOne(ctx, token, e, f)) {
                Outcome.OK -> PendingSync.remove(ctx, e.cloudPath)
                // Someone changed the cloud copy under us: keep it pending and
                // surface it for the reader to decide — never overwrite silently.
                Outcome.CONFLICT -> PendingSync.noteFailure(
                    ctx, e.cloudPath, "cloud changed — open rumima to decide"
                )
                Outcome.FAILED -> failed++
            }
        }
        // Conflicts stay queued but do not cause a retry. Only pushes that error or time out do.
        return if (failed > 0) Result.retry() else Result.success()
    }

    private enum class Outcome { OK, CONFLICT, FAILED }

    /** Push one pending map, blobs first, then the .rmm against its last known rev. */
    private fun pushOne(ctx: Context, token: String, e: PendingSync.Entry, f: File): Outcome {
        val latch = CountDownLatch(1)
        // Starts as FAILED, so both onError paths only need to release the latch. Only Ok and
        // Conflict change it.
        var out = Outcome.FAILED

        // Upload the blobs the map references; the map itself is pushed
        // once they are in place.
        val manifestJson = Native.manifestOf(e.localAbs)
        val manifest = BlobSync.parseManifest(manifestJson)
        BlobSync.ensureUploaded(
            ctx, token, manifest,
            onDone = {
                Dropbox.upload(
                    token = token,
                    path = e.cloudPath,
                    src = f,
                    expectedRev = MirrorLedger.get(ctx, e.cloudPath)?.rev,
                    onResult = { r ->
                        when (r) {
                            is Dropbox.Upload.Ok -> {
                                // Pin the local mtime to the server's so our own
                                // upload isn't taken for a new local edit.
                                if (r.meta.serverModified > 0) {
                                    // Runs before the ledger reads f.lastModified(), so the ledger
                                    // stores the pinned time. If the call fails, the file's actual
                                    // mtime is stored instead.
                                    f.setLastModified(r.meta.serverModified)
                                }
                                MirrorLedger.record(
                                    ctx, e.cloudPath, f.lastModified(),
                                    r.meta.serverModified, r.meta.rev, e.localAbs
                                )
                                out = Outcome.OK
                            }
                            is Dropbox.Upload.Conflict -> out = Outcome.CONFLICT
                        }
                        latch.countDown()
                    },
                    onErr = {
                        latch.countDown()
                    },
                    gate = MediaNet.gate(ctx),
                    sessions = PrefsUploadSessions(ctx)
                )
            },
            onErr = {
                latch.countDown()
            }
        )

        // await returns false once PER_MAP_TIMEOUT_MIN (5) minutes pass with no callback, and the
        // map counts as FAILED then. Everything written before countDown, including out, is
        // visible here after a successful await.
        return if (latch.await(PER_MAP_TIMEOUT_MIN, TimeUnit.MINUTES)) out else Outcome.FAILED
    }

    companion object {
        private const val PERIODIC = "rumima_cloud_sync_periodic"
        private const val ONE_SHOT = "rumima_cloud_sync_now"
        // Per-map wall-clock cap.
        private const val PER_MAP_TIMEOUT_MIN = 5L

        // The last cellular policy the work was enqueued under; a change
        // re-enqueues it with the new constraints.
        private const val POLICY_PREFS = "rumima_ui"
        private const val POLICY_KEY = "cloud_worker_cellular"

        /**
         * The policy is read when the request is built. Queued work keeps the constraints it was
         * enqueued with until applyPolicyChange re-enqueues it.
         */
        private fun constraints(): Constraints = Constraints.Builder()
            // Cellular only when the reader allows it, otherwise unmetered.
            .setRequiredNetworkType(
                if (MediaNet.cellularAllowed()) NetworkType.CONNECTED
                else NetworkType.UNMETERED
            )
            .setRequiresStorageNotLow(true)
            .build()

        /** Idempotent; an existing periodic job is kept. */
        fun schedulePeriodic(ctx: Context) {
            // Any exception from WorkManager is dropped, so scheduling may silently not happen.
            runCatching {
                WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                    PERIODIC,
                    ExistingPeriodicWorkPolicy.KEEP, // already running → leave it
                    PeriodicWorkRequestBuilder<CloudSyncWorker>(
                        6, TimeUnit.HOURS
                    ).setConstraints(constraints()).build()
                )
            }
        }

        /**
         * Reconcile the worker constraints with the current cellular policy.
         * Does nothing if the policy is unchanged; otherwise updates the
         * periodic work and, if maps are pending, replaces the one-off pass
         * so it runs under the new constraints.
         */
        fun applyPolicyChange(ctx: Context) {
            val allowed = MediaNet.cellularAllowed()
            val prefs = ctx.getSharedPreferences(POLICY_PREFS, Context.MODE_PRIVATE)
            // The contains check makes the first call always store the policy and re-enqueue, even
            // when cellular is off and matches the default false.
            if (prefs.contains(POLICY_KEY) && prefs.getBoolean(POLICY_KEY, false) == allowed) return
            prefs.edit().putBoolean(POLICY_KEY, allowed).apply()
            runCatching {
                val wm = WorkManager.getInstance(ctx)
                // UPDATE applies the new constraints to the existing periodic job.
                // schedulePeriodic uses KEEP and would not change them.
                wm.enqueueUniquePeriodicWork(
                    PERIODIC,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    PeriodicWorkRequestBuilder<CloudSyncWorker>(
                        6, TimeUnit.HOURS
                    ).setConstraints(constraints()).build()
                )
                if (PendingSync.count(ctx) > 0) {
                    // REPLACE swaps out a one-off still waiting under the old network type. The
                    // KEEP in requestSyncNow would leave that one in place.
                    wm.enqueueUniqueWork(
                        ONE_SHOT,
                        ExistingWorkPolicy.REPLACE,
                        OneTimeWorkRequestBuilder<CloudSyncWorker>()
                            .setConstraints(constraints()).build()
                    )
                }
            }
        }

        /** Enqueues a one-off sync pass; one already queued is kept. */
        fun requestSyncNow(ctx: Context) {
            runCatching {
                WorkManager.getInstance(ctx).enqueueUniqueWork(
                    ONE_SHOT,
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequestBuilder<CloudSyncWorker>()
                        .setConstraints(constraints()).build()
                )
            }
        }
    }
}
