/*
 * Tracks each blob key's latest upload state in a concurrent map and turns the states into a
 * one-line summary. progress and paused only touch memory. finished also writes preferences: a
 * failure stores its message and a success removes the key. The first call to line merges the
 * stored failures into memory without overwriting states already set in this process, so failures
 * from earlier runs are still counted.
 */
package com.selrivan.rumima

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Each media blob's last upload state, by blob key. Progress and pauses live in memory;
 * a finished upload's outcome is also kept in prefs (failures only: a success clears the key).
 */
object MediaStatus {
    private const val PREFS = "rumima_media_status"

    private sealed class State {
        class Uploading(val done: Long, val total: Long) : State()
        object Paused : State()
        class Finished(val error: String?) : State()
    }

    private val states = ConcurrentHashMap<String, State>()
    /**
     * Volatile, so a finished load on one thread is seen by the others. If two calls race, both
     * may load, but putIfAbsent keeps either load from replacing a live state.
     */
    @Volatile private var loaded = false

    fun progress(key: String, done: Long, total: Long) { states[key] = State.Uploading(done, total) }

    fun paused(key: String) { states[key] = State.Paused }

    fun finished(ctx: Context, key: String, error: String?) {
        states[key] = State.Finished(error)
        val e = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Removing on success means preferences only ever hold failures, which is why line treats
        // every stored entry as one.
        if (error == null) e.remove(key) else e.putString(key, error)
        e.apply()
    }

    // e.g. "⬆ 1 uploading · ⏸ 2 paused · ⚠ 1 failed"; "" when there is nothing to report.
    fun line(ctx: Context): String {
        if (!loaded) {
            for ((k, v) in ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all)
                // A stored null becomes an empty message. It is still counted as failed, because
                // only a null error counts as success.
                states.putIfAbsent(k, State.Finished(v?.toString() ?: ""))
            loaded = true
        }
        val all = states.values
        val up = all.count { it is State.Uploading }
        val paused = all.count { it is State.Paused }
        // A Finished state with a null error is a success and is left out of every count.
        val failed = all.count { it is State.Finished && it.error != null }
        // Example: one Uploading and two Paused states with no failure give "⬆ 1 uploading · ⏸ 2
        // paused". When every count is zero the list is empty and joins to "".
        return listOfNotNull(
            if (up > 0) "⬆ $up uploading" else null,
            if (paused > 0) "⏸ $paused paused" else null,
            if (failed > 0) "⚠ $failed failed" else null,
        ).joinToString(" · ")
    }
}
