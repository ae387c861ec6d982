/*
 * Works out how many days a tester build has left from build-config constants and a clock that
 * never runs backwards. Each call to now stores the value it returns, so daysLeft and expired also
 * push the stored time forward.
 */
package com.selrivan.rumima

import android.content.Context

/** The tester build's time limit: TESTER_DAYS from TESTER_BUILT_AT, then the app runs as Free. */
object Tester {
    private const val PREFS = "rumima_tester"
    private const val KEY_SEEN = "latest_time_seen"
    private const val DAY_MS = 86_400_000L

    fun isBuild(): Boolean = BuildConfig.TESTER

    /** The later of the clock and the latest time seen before, so turning the clock back gains nothing. */
    fun now(ctx: Context): Long {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // After the clock has once read 5000, turning it back to 3000 still yields 5000.
        val t = maxOf(System.currentTimeMillis(), p.getLong(KEY_SEEN, 0L))
        p.edit().putLong(KEY_SEEN, t).apply()
        return t
    }

    /** A clock earlier than the build is no date of this build: it counts as ended. */
    fun daysLeft(ctx: Context): Long = now(ctx).let { t ->
        if (t < BuildConfig.TESTER_BUILT_AT) 0L
        else (BuildConfig.TESTER_DAYS - (t - BuildConfig.TESTER_BUILT_AT) / DAY_MS).coerceAtLeast(0L)
    }

    /**
     * True on the last clamped day and whenever the clock reads earlier than the build time.
     */
    fun expired(ctx: Context): Boolean = daysLeft(ctx) <= 0L
}
