package com.selrivan.rumima

import android.content.Context
import android.location.Location
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Session-GPS-Tracking: záznam GPS fixů do trasy jednoho uzlu.
 *
 * Trasa má vlastní interval logu (z nabídky [INTERVALS]), filtr
 * přesnosti a minimálního posunu a po každých [saveEvery] zapsaných
 * bodech uloží mapu. Běží jeden uzel najednou.
 */
object GpsTracker {
    /// Nabízené intervaly logu v sekundách.
    val INTERVALS = listOf(10, 60, 300, 600, 1800)

    /// Další posluchač fixů; vrátí-li `true`, bod si vzal sám
    /// a do trasy uzlu se nezapíše.
    @Volatile var listener: ((Fix) -> Boolean)? = null

    @Volatile var uid = ""
        private set
    @Volatile var title = ""
        private set
    @Volatile var session = ""
        private set
    @Volatile var intervalSecs = 0
        private set
    @Volatile var points = 0
    /// Poslední chyba záznamu GPS trasy (výsledek
    /// `Native.gpsAppend`, který nezačal "ok:"), `""` = poslední
    /// záznam proběhl bez chyby.
    @Volatile var lastError = ""
    /// Cesta mapy, která se během záznamu průběžně ukládá.
    @Volatile var mapPath = ""
        private set

    // Nastavení — čte se z Settings při startu záznamu.
    @Volatile var saveEvery = 5
    @Volatile var minAccuracyM = 0.0
    @Volatile var minDistanceM = 0.0
    @Volatile var useNetwork = true
    @Volatile var lastLat = Double.NaN
    @Volatile var lastLon = Double.NaN
    // Volá se při každé změně stavu záznamu.
    @Volatile var onChanged: (() -> Unit)? = null

    /// Znovu načte nastavení záznamu (ukládání, filtr přesnosti
    /// a posunu, síťová poloha) z nativního jádra; volá se na
    /// začátku každého [start]. Při chybě zůstanou dosavadní hodnoty.
    fun loadSettings() {
        val cfg = runCatching { JSONObject(Native.settingsJson()) }.getOrNull() ?: return
        saveEvery = cfg.optDouble("gps_track_save_every", 5.0).toInt().coerceIn(1, 100)
        minAccuracyM = cfg.optDouble("gps_track_min_accuracy_m", 0.0).coerceAtLeast(0.0)
        minDistanceM = cfg.optDouble("gps_track_min_distance_m", 0.0).coerceAtLeast(0.0)
        useNetwork = cfg.optBoolean("gps_track_network", true)
    }

    /// Výchozí interval nového záznamu = uložené "gps_track_interval_s"
    /// z nativního jádra, nebo 60, pokud je nelze načíst; vždy
    /// v rozsahu 5–3600 s.
    fun defaultIntervalSecs(): Int {
        val cfg = runCatching { JSONObject(Native.settingsJson()) }.getOrNull()
        return (cfg?.optDouble("gps_track_interval_s", 60.0)?.toInt() ?: 60)
            .coerceIn(5, 3600)
    }

    /// Projde bod filtry přesnosti a minimálního posunu?
    fun accepts(lat: Double, lon: Double, acc: Double): Boolean {
        // An unknown accuracy (NaN or infinite) is never rejected; the filter applies only when
        // both the limit and the accuracy are real numbers.
        if (minAccuracyM > 0 && !acc.isInfinite() && !acc.isNaN() && acc > minAccuracyM)
            return false
        // NaN in lastLat means no point has been accepted since start, so the first fix always
        // passes the distance filter.
        if (minDistanceM > 0 && !lastLat.isInfinite() && !lastLat.isNaN()) {
            val d = FloatArray(1)
            Location.distanceBetween(lastLat, lastLon, lat, lon, d)
            if (d[0] < minDistanceM) return false
        }
        return true
    }

    fun intervalLabel(s: Int): String =
        if (s < 60) "$s s" else "${s / 60} min"

    val isTracking get() = uid.isNotEmpty()
    /**
     * An empty nodeUid never matches, even while nothing is being tracked.
     */
    fun isTracking(nodeUid: String) = uid.isNotEmpty() && uid == nodeUid

    fun start(
        ctx: Context,
        nodeUid: String,
        nodeTitle: String,
        secs: Int,
        map: String,
    ) {
        uid = nodeUid
        title = nodeTitle
        intervalSecs = secs
        points = 0
        lastError = ""
        mapPath = map
        // Nastavení se načítá znovu pro každý záznam.
        loadSettings()
        // The previous track's last position is cleared, so the new session's first fix is not
        // measured against it.
        lastLat = Double.NaN
        lastLon = Double.NaN
        // The session id is the UTC start time in the form 20240101T120000Z. Locale.US keeps the
        // digits ASCII.
        session = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
        TrackingService.start(ctx)
        onChanged?.invoke()
    }

    fun stop(ctx: Context) {
        // An empty uid is what makes isTracking false, so record ignores any fixes that still
        // arrive.
        uid = ""
        title = ""
        session = ""
        TrackingService.stop(ctx)
        onChanged?.invoke()
    }

    // Zpracuje nový fix: projde filtry, nabídne ho posluchači a jinak
    // ho zapíše do trasy sledovaného uzlu.
    internal fun record(ctx: Context, f: Fix) {
        if (!isTracking) return
        if (!accepts(f.lat, f.lon, f.acc)) return
        // The last position is updated before the listener runs, so the minimum-distance filter
        // also counts points the listener took.
        lastLat = f.lat
        lastLon = f.lon
        // Posluchač si bod může vzít celý; jinak jde do zvoleného uzlu.
        val custom = listener
        // A listener that throws, or returns false, lets the point fall through to the node's
        // track.
        if (custom != null && runCatching { custom(f) }.getOrNull() == true) {
            TrackingService.refresh(ctx)
            onChanged?.invoke()
            return
        }
        val res = runCatching {
            Native.gpsAppend(
                uid, session, intervalSecs,
                f.time, f.lat, f.lon, f.acc, f.alt, f.speed, f.bearing,
            )
        }.getOrElse { it.message ?: "error" }
        if (res.startsWith("ok:")) {
            // The native result is "ok:<n>"; the part after the last colon becomes the point
            // count, e.g. "ok:12" gives 12. If that part is not a number, the local count just
            // goes up by one.
            points = res.substringAfterLast(':').toIntOrNull() ?: (points + 1)
            lastError = ""
            // Každých [saveEvery] zapsaných bodů uloží mapu.
            if (points % saveEvery == 0 && mapPath.isNotEmpty()) {
                runCatching { Native.save(mapPath) }
            }
        } else {
            lastError = res
        }
        TrackingService.refresh(ctx)
        onChanged?.invoke()
    }

    data class Fix(
        val time: Long,
        val lat: Double,
        val lon: Double,
        val acc: Double,
        val alt: Double,
        val speed: Double,
        val bearing: Double,
    )
}
