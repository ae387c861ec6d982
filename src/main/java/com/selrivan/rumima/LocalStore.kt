package com.selrivan.rumima

import android.content.Context
import java.io.File

/**
 * The local folder mimas are stored in. Defaults to the app's private
 * [Context.getFilesDir]/mimas, but can point anywhere the app can write.
 */
object LocalStore {
    private const val PREFS = "rumima_ui"
    private const val KEY = "local_storage_path"

    fun defaultDir(ctx: Context): File = File(ctx.filesDir, "mimas")

    /** The user-configured path, or null if none / blank. */
    fun configuredPath(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)?.takeIf { it.isNotBlank() }

    /** The ACTIVE mima folder — the configured path when writable, else the default. */
    fun dir(ctx: Context): File {
        val cfg = configuredPath(ctx)
        if (cfg != null) {
            val f = File(cfg)
            // A configured folder that has become unwritable is skipped on each call but kept in
            // prefs, so it applies again once writable.
            if (runCatching { f.mkdirs(); f.isDirectory && f.canWrite() }.getOrDefault(false)) return f
        }
        return defaultDir(ctx).apply { mkdirs() }
    }

    /** Set + verify a folder path. Persists only if writable. Returns true on success. */
    fun setPath(ctx: Context, path: String): Boolean {
        val f = File(path.trim())
        // mkdirs runs before the check, so a rejected path may still leave created folders behind.
        val ok = runCatching { f.mkdirs(); f.isDirectory && f.canWrite() }.getOrDefault(false)
        // The absolute path is stored, so a relative input resolves once, at the time it is set.
        if (ok) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, f.absolutePath).apply()
        return ok
    }

    /** Revert to the default private folder. */
    fun reset(ctx: Context) {
        // Later calls to dir fall back to the default folder; files in the old folder stay where
        // they are.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
