package com.selrivan.rumima

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Определяет текущие координаты.
 *
 * Подход:
 *  - Кэш ([cached]) берём только если он свежий (< FRESH_MS) И точный (≤ CACHE_ACCURACY_M).
 *    Иначе считаем lastKnown протухшим/неточным и спрашиваем свежий фикс.
 *  - Подписываемся на ВСЕ доступные провайдеры и сразу берём лучшее, что пришло. Если дотянули
 *    до GOOD_ACCURACY_M — закрываем раньше. По таймауту берём лучшее из пришедших (или кэш).
 * Всё best-effort: без разрешений/службы/фикса — null. Нужен ACCESS_*_LOCATION
 * и запрос рантайм-разрешения.
 */
object GpsLocator {

    /** Кэш считаем свежим, если моложе этого... */
    private const val FRESH_MS = 15_000L
    /** ...и точнее этого (м) — иначе считаем, что кэш неточен, и запрашиваем свежий. */
    private const val CACHE_ACCURACY_M = 50f
    /** Если фикс дотянул до этой точности — не ждём остаток таймаута. */
    private const val GOOD_ACCURACY_M = 20f
    /** Сколько ждём свежий фикс. */
    @Volatile var timeoutMs = 20_000L

    /** Погрешность позиции в метрах (null, если неизвестна). */
    fun accuracyM(loc: Location): Float? = if (loc.hasAccuracy()) loc.accuracy else null

    /** a не лучше b по точности (без точности считаем «бесконечно плохо»). */
    private fun worseThan(a: Location, b: Location?): Boolean {
        if (b == null) return false
        // A missing accuracy counts as Float.MAX_VALUE, so a fix with no accuracy never replaces
        // one that has it, and two such fixes count as equal.
        val aa = accuracyM(a) ?: Float.MAX_VALUE
        val ba = accuracyM(b) ?: Float.MAX_VALUE
        // On equal accuracy `a` counts as worse, so the earlier fix is kept.
        return aa >= ba
    }

    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Определение местоположения выключено в системе (нет ни GPS-, ни сетевого провайдера). */
    fun isLocationOff(ctx: Context): Boolean {
        // With no location service, location is treated as off.
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return true
        return !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
            !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /** Самый свежий кэш с системы (не гарантирует свежесть/точность). */
    private fun cached(ctx: Context): Location? {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { try { lm.getLastKnownLocation(it) } catch (_: Throwable) { null } }
            .maxByOrNull { it.time }
    }

    /**
     * Сначала свежий фикс хорошей точности. Кэш берём ТОЛЬКО если он и свежий, и точный.
     * По таймауту — лучший (по точности) из пришедших обновлений, иначе кэш как запасной, иначе null.
     * [onResult]: Location (свежий/лучший пришедший/кэш) и признак «взят запасной кэш».
     */
    fun current(ctx: Context, onResult: (Location?, Boolean) -> Unit) {
        if (!hasPermission(ctx)) { onResult(null, false); return }
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: run { onResult(null, false); return }

        val cache = cached(ctx)
        // The cache is used only if it is both fresh and accurate. For example, 10 s old at ±30 m
        // is used; 10 s old at ±60 m, or 20 s old at ±5 m, is not.
        val cacheFresh = cache != null && (System.currentTimeMillis() - cache.time) < FRESH_MS &&
            (accuracyM(cache) ?: Float.MAX_VALUE) <= CACHE_ACCURACY_M
        if (cacheFresh) { onResult(cache, false); return }

        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { try { lm.isProviderEnabled(it) } catch (_: Throwable) { false } }
        // With no enabled provider, a stale or inaccurate cache is still returned, flagged as the
        // fallback when it is non-null.
        if (providers.isEmpty()) { onResult(cache, cache != null); return }

        val handler = Handler(Looper.getMainLooper())
        var listener: LocationListener? = null
        var done = false
        var best: Location? = null
        fun finish(loc: Location?, timedOut: Boolean) {
            // The timeout callback is never removed, so this guard turns whichever of the timeout
            // or the good fix comes second into a no-op. Both run on the main looper, so they
            // never overlap.
            if (done) return
            done = true
            listener?.let { try { lm.removeUpdates(it) } catch (_: Throwable) {} }
            onResult(loc, timedOut)
        }
        listener = object : LocationListener {
            override fun onLocationChanged(loc: Location) {
                // берём строго лучшее (по точности) из пришедших
                if (!worseThan(loc, best)) best = loc
                val acc = accuracyM(loc)
                // This passes `best`, not `loc`. On a tie `best` is the earlier fix of the same
                // accuracy.
                if (acc != null && acc <= GOOD_ACCURACY_M) finish(best, false)
            }
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        try {
            providers.forEach {
                // Zero interval and zero distance mean every update is delivered, so a good fix
                // can end the wait early.
                lm.requestLocationUpdates(it, 0L, 0f, listener!!, Looper.getMainLooper())
            }
        } catch (_: SecurityException) { finish(cache, cache != null); return }
        handler.postDelayed({
            val got = best
            // If no update arrived, the system cache is read again because providers may have
            // refreshed it during the wait. The flag is true here even if the result is null.
            if (got != null) finish(got, false) else finish(cached(ctx) ?: cache, true)
        }, timeoutMs)
    }

    /** "±12 m" или null. */
    fun accuracyText(loc: Location): String? =
        accuracyM(loc)?.let { String.format(Locale.US, "±%.0f m", it) }

    /** Сколько минут назад получен фикс. */
    fun ageMinutes(loc: Location): Long =
        ((System.currentTimeMillis() - loc.time).coerceAtLeast(0L)) / 60_000L

    /** "60.123456, 30.123456" */
    fun format(loc: Location): String =
        String.format(Locale.US, "%.6f, %.6f", loc.latitude, loc.longitude)

    /** https://www.google.com/maps/search/?api=1&query=lat,lng */
    fun mapsUrl(loc: Location): String =
        String.format(Locale.US, "https://www.google.com/maps/search/?api=1&query=%.6f,%.6f",
            loc.latitude, loc.longitude)
}
