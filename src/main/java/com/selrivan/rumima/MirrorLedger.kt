package com.selrivan.rumima

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tracks, per cloud-library file, the local file that stands in for it and the
 * cloud revision that local copy was last made from.
 *
 * The ledger itself lives in native code via [Native]'s mirror* functions; this
 * file is the value type and the wrapper around it, plus the one-time move of
 * the old tab-separated SharedPreferences format.
 */
object MirrorLedger {
    /**
     * Name of the SharedPreferences file the old ledger was kept in; read only by the migration.
     */
    private const val PREFS = "rumima_mirror"
    private const val KEY = "mirrors"
    private const val MIGRATED = "migrated_to_db"
    /**
     * Field separator of the old format: cloud path, local mtime, cloud modified, rev, and an
     * optional fifth field for the local absolute path.
     */
    private const val SEP = "\t"

    data class Entry(
        val cloudPath: String,
        val localMtime: Long,
        val cloudModified: Long,
        val rev: String,
        /** Absolute local path of the local copy; empty when not known. */
        val localAbs: String = "",
    )

    /**
     * Caches the persisted flag so later calls skip the prefs read; volatile so a set from one
     * thread is seen by others.
     */
    @Volatile private var migrated = false

    /**
     * Copies the entries of the old SharedPreferences ledger (one line per entry,
     * tab-separated fields) into the native ledger, once. Nothing is done while
     * the native ledger reports no content; it is tried again on the next call.
     */
    private fun migrate(ctx: Context) {
        if (migrated) return
        val p = prefs(ctx)
        if (p.getBoolean(MIGRATED, false)) {
            migrated = true
            return
        }
        val exportedJson = runCatching { Native.mirrorAll() }.getOrDefault("")
        // A blank export is taken as the native ledger not being ready; the flag stays unset so
        // the next call tries again.
        if (exportedJson.isBlank()) return // (re)try next time

        val raw = p.getString(KEY, "").orEmpty()
        val prefEntries = raw.split("\n").mapNotNull { line ->
            val f = line.split(SEP)
            // Lines with fewer than four fields or a blank cloud path are dropped; unparsable
            // numbers become 0.
            if (f.size < 4 || f[0].isBlank()) null
            else Entry(
                f[0], f[1].toLongOrNull() ?: 0L, f[2].toLongOrNull() ?: 0L, f[3],
                f.getOrNull(4).orEmpty(),
            )
        }
        // Each entry overwrites any native record for the same cloud path; a failing write is
        // swallowed and the migration still counts as done.
        for (e in prefEntries) write(e)
        p.edit().putBoolean(MIGRATED, true).apply()
        migrated = true
    }

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Timestamp in local time, e.g. "20240102_030405"; Locale.US keeps the digits ASCII whatever
     * the device locale.
     */
    private fun now(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    private fun write(e: Entry) {
        runCatching { Native.mirrorRecord(e.cloudPath, e.localAbs, e.localMtime, e.cloudModified, e.rev, now()) }
    }

    /** Every mirror entry. Runs the one-time prefs migration first. */
    fun all(ctx: Context): List<Entry> {
        migrate(ctx)
        return runCatching {
            // A blank result parses as an empty list; any parse or native failure also yields an
            // empty list.
            val j = Native.mirrorAll().ifBlank { "[]" }
            val arr = JSONArray(j)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                Entry(
                    o.optString("cloudPath"), o.optLong("localMtime"),
                    o.optLong("cloudModified"), o.optString("rev"), o.optString("localAbs"),
                )
            }
        }.getOrDefault(emptyList())
    }

    /** The mirror entry for [cloudPath], or null if there is none. */
    fun get(ctx: Context, cloudPath: String): Entry? = all(ctx).firstOrNull { it.cloudPath == cloudPath }

    /** The cloud path whose mirror registered [localAbs] as its local copy, if any. */
    fun cloudPathOf(ctx: Context, localAbs: String): String? =
        all(ctx).firstOrNull { it.localAbs.isNotBlank() && it.localAbs == localAbs }?.cloudPath

    /** Record (or overwrite) the mirror for [cloudPath]. [localAbs] is the absolute
     * path of the local copy — see [Entry.localAbs]. A blank [cloudPath] is ignored. */
    fun record(ctx: Context, cloudPath: String, localMtime: Long, cloudModified: Long, rev: String, localAbs: String = "") {
        if (cloudPath.isBlank()) return
        migrate(ctx)
        write(Entry(cloudPath, localMtime, cloudModified, rev, localAbs))
    }

    /** Drop [cloudPath]'s mirror entry. */
    fun forget(ctx: Context, cloudPath: String) {
        migrate(ctx)
        runCatching { Native.mirrorForget(cloudPath) }
    }
}
