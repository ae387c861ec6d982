/*
 * Keeps a queue of cloud backups that still need to be uploaded, stored in one SharedPreferences
 * string with one row per entry, fields split by tabs and rows split by newlines. Every public
 * call reads the whole list through all, changes it in memory and writes the whole list back
 * through save. cloudPath identifies an entry. add queues or re-queues a backup, noteFailure
 * records a failed retry, and remove or clear drop entries.
 */
package com.selrivan.rumima

import android.content.Context

// Fila de backups na nuvem que não conseguiram sincronizar, persistida com o
// local de origem p/ retentar depois.
object PendingSync {
    private const val PREFS = "rumima_ui"
    private const val KEY = "pending_cloud_sync"
    private const val SEP = "\t"

    /**
     * queuedAt is milliseconds since the epoch, taken when the entry is first queued. attempts
     * counts calls to noteFailure.
     */
    data class Entry(
        val localAbs: String,
        val cloudPath: String,
        val queuedAt: Long = 0L,
        val attempts: Int = 0,
        val lastError: String = "",
    )

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Tabs and newlines become spaces so that no field can split its row or the list of rows, so
     * "a\tb" is stored as "a b". The result is also trimmed, which means a stored value can differ
     * from the value passed in.
     */
    private fun clean(s: String): String = s.replace(SEP, " ").replace("\n", " ").trim()

    fun all(ctx: Context): List<Entry> {
        /**
         * An empty store splits into one blank row, which is dropped, so all returns an empty
         * list. Rows with fewer than two fields are skipped. Fields that are missing or not
         * numbers fall back to 0 or "".
         */
        return (prefs(ctx).getString(KEY, "") ?: "").split("\n").mapNotNull { row ->
            val p = row.split(SEP)
            if (p.size < 2 || p[0].isBlank() || p[1].isBlank()) null
            else Entry(
                localAbs = p[0],
                cloudPath = p[1],
                queuedAt = p.getOrNull(2)?.toLongOrNull() ?: 0L,
                attempts = p.getOrNull(3)?.toIntOrNull() ?: 0,
                lastError = p.getOrNull(4) ?: "",
            )
        }.distinctBy { it.cloudPath }
    }

    fun count(ctx: Context): Int = all(ctx).size

    fun add(ctx: Context, localAbs: String, cloudPath: String) {
        if (localAbs.isBlank() || cloudPath.isBlank()) return
        // Re-adding a path moves it to the end of the list but keeps its first positive queuedAt,
        // its attempts and its lastError.
        val prior = all(ctx).firstOrNull { it.cloudPath == cloudPath }
        val next = all(ctx).filter { it.cloudPath != cloudPath }.toMutableList()
        next.add(
            Entry(
                localAbs = localAbs,
                cloudPath = cloudPath,
                queuedAt = prior?.queuedAt?.takeIf { it > 0L } ?: System.currentTimeMillis(),
                attempts = prior?.attempts ?: 0,
                lastError = prior?.lastError ?: "",
            ),
        )
        save(ctx, next)
    }

    fun noteFailure(ctx: Context, cloudPath: String, error: String) {
        val next = all(ctx).map { item ->
            if (item.cloudPath != cloudPath) item
            else item.copy(attempts = item.attempts + 1, lastError = clean(error).take(120))
        }
        save(ctx, next)
    }

    fun remove(ctx: Context, cloudPath: String) {
        save(ctx, all(ctx).filter { it.cloudPath != cloudPath })
    }

    fun clear(ctx: Context) = save(ctx, emptyList())

    private fun save(ctx: Context, items: List<Entry>) {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next all call sees the new list.
        prefs(ctx).edit()
            .putString(
                KEY,
                items.joinToString("\n") { item ->
                    "${clean(item.localAbs)}$SEP${clean(item.cloudPath)}$SEP${item.queuedAt}$SEP${item.attempts}$SEP${clean(item.lastError)}"
                },
            )
            .apply()
    }
}
