/*
 * Shows an expedition's legs, marks and charts over online map tiles in a view you can pan and
 * zoom, inside the full-screen dialog that show builds. reload reads legs, marks, charts and tile
 * profiles as JSON from Native. onDraw then places everything with Web Mercator around centerLat,
 * centerLon and zoom. Missing tiles are requested on a two-thread pool, and the results are posted
 * back to the main thread. The main thread reads and changes memory, loading, failedAt and absent,
 * and each arrival invalidates the view. The pool exists only while the view is attached, and
 * detaching also stops the GPS and closes the chart packages, which attaching reopens.
 */
package com.selrivan.rumima

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

/**
 * The expedition's legs, marks and charts over web map tiles, panned by dragging and zoomed by
 * pinching or double-tapping.
 */
class NaviMapView(ctx: Context, private val expedition: Long, private val onPick: (Long, String) -> Unit) : View(ctx) {
    /**
     * Pixels per density-independent unit; the sizes below are multiplied by it so they scale with
     * screen density.
     */
    private val dp = resources.displayMetrics.density
    /**
     * Bitmap filtering smooths tiles when they are stretched between whole zoom levels.
     */
    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Shared stroke paint. onDraw changes its colour, width and dash for legs, marks and the GPS
     * ring, so each use sets what it needs first.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /** Chart tile keys that the package has no tile for. */
    private val absent = HashSet<String>()
    /**
     * Its colour is set before each outline: one tone for a chart with a problem, another for a
     * chart shown below its lowest zoom.
     */
    private val chartFrame = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp * 1.5f }
    /**
     * Shared fill paint; plate, the marks and the GPS dot each set its colour before drawing.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 12 * dp; color = 0xFF14141E.toInt() }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10 * dp; color = 0xFF1E3C8C.toInt() }

    /** Tiles keyed by "<layer id>/<z>/<x>/<y>", chart tiles by "chart_<id>/<z>/<x>/<y>". */
    private val memory = LruCache<String, Bitmap>(160)
    /**
     * Keys with a load in flight, so a tile asked for on every frame is fetched once. It is
     * changed only on the main thread, because workers post their results back.
     */
    private val loading = HashSet<String>()
    /**
     * When each key last failed; a key is not requested again until RETRY_MS has passed. A key
     * with no entry counts as failed at time 0, so it can be requested.
     */
    private val failedAt = HashMap<String, Long>()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Disk cache root; a key such as "<layer id>/5/17/10" becomes the file tiles/<layer
     * id>/5/17/10.png.
     */
    private val cacheDir = File(ctx.cacheDir, "tiles")
    /**
     * Set only while attached; tile and chartTile start no load while it is null.
     */
    private var workers: ExecutorService? = null

    /**
     * The core's error text when the map data could not be read, drawn in the middle of the view.
     */
    private var problem: String? = null
    /**
     * Chooses which tile catalog reload asks for, "trek" or "toern".
     */
    private var trek = false
    /** A chart that cannot be drawn carries its reason in [Chart.problem]. */
    private var charts = listOf<Chart>()
    private val chartPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    private var profiles = listOf<Profile>()
    /**
     * Index into profiles of the tile profile being drawn; nextProfile cycles it.
     */
    private var profile = 0

    /**
     * The view centre and fractional zoom; everything is placed relative to them, and fit falls
     * back to these same values when there is nothing to frame.
     */
    private var centerLat = 50.0
    private var centerLon = 10.0
    private var zoom = 4.0
    /**
     * Set by the first fit, so only that call may frame focusLeg alone, and onSizeChanged fits
     * only until it is set.
     */
    private var fitted = false
    /** The leg that the first [fit] frames alone, if it has a line. */
    var focusLeg = -1L
    /**
     * Node of the selected leg or mark. The selected leg is drawn thicker, the selected mark gets
     * a ring, and the node is passed to the live GPS line. -1 selects nothing.
     */
    var selectedNode = -1L

    private var legs = listOf<Leg>()
    private var marks = listOf<Mark>()
    /**
     * gpsOn means location updates were requested, follow recentres the view on each accepted fix,
     * and fix is the last accepted location.
     */
    private var gpsOn = false
    private var follow = false
    private var fix: Location? = null

    /**
     * Runs once a second while the GPS is on, so the live line and the stale colouring of the fix
     * update even without new fixes. It stops by not posting itself again once gpsOn is false.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!gpsOn) return
            publishLive()
            invalidate()
            main.postDelayed(this, 1_000L)
        }
    }
    private val gpsListener = object : LocationListener {
        // A much less accurate fix shortly after the last one is ignored.
        override fun onLocationChanged(location: Location) {
            val prev = fix
            val prevAccuracy = if (prev != null && prev.hasAccuracy()) prev.accuracy else Float.MAX_VALUE
            val accuracy = if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE
            // Example: after a 10 m fix, a 50 m fix ten seconds later is dropped because it is
            // over 20 m and over 30 m, while a 25 m fix is kept because it is under 30 m. A fix
            // without accuracy counts as Float.MAX_VALUE, and doubling that is infinite, so after
            // such a fix nothing is dropped.
            if (prev != null && System.currentTimeMillis() - prev.time < STALE_MS &&
                accuracy > prevAccuracy * 2 && accuracy > 30f) return
            // The first accepted fix zooms in to 14 unless the view is already at zoom 11 or
            // closer.
            val first = fix == null
            fix = location
            if (first && zoom < 11) zoom = 14.0
            if (follow) { centerLat = location.latitude; centerLon = location.longitude }
            publishLive()
            invalidate()
        }
        @Deprecated("platform callback")
        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
    }

    val isGpsOn get() = gpsOn
    val isFollowing get() = follow

    /** Null on success, otherwise why the GPS could not be started. */
    fun startGps(): String? {
        // Each failed check returns a reason that show puts in the status line; null means updates
        // were requested.
        if (!GpsLocator.hasPermission(context)) return "Location permission is needed — allow it, then tap GPS again"
        if (GpsLocator.isLocationOff(context)) return "Location is switched off on this device"
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return "No location service"
        // Every enabled provider of the two is asked, and fixes from either pass the same accuracy
        // filter. A provider whose check throws counts as disabled.
        val providers = listOf("gps", "network")
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (providers.isEmpty()) return "Location is switched off on this device"
        try {
            providers.forEach { lm.requestLocationUpdates(it, 1_000L, 0f, gpsListener, Looper.getMainLooper()) }
        } catch (e: SecurityException) { return "Location permission is needed" }
        gpsOn = true
        follow = true
        // Removing the tick first keeps a second start from running two once-a-second loops.
        main.removeCallbacks(tick); main.post(tick)
        return null
    }
    fun stopGps() {
        gpsOn = false; follow = false
        main.removeCallbacks(tick)
        runCatching { (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(gpsListener) }
        // Clearing the fix removes the dot from the map, and the empty line tells onLive to hide
        // the live text.
        fix = null
        onLive?.invoke("")
        invalidate()
    }
    fun followGps() {
        follow = true
        // Without a fix yet, only the flag is set, and the next accepted fix recentres the view.
        fix?.let { centerLat = it.latitude; centerLon = it.longitude; invalidate() }
    }
    /** Receives the live GPS line, once a second while the GPS is on; an empty line when it stops. */
    var onLive: ((String) -> Unit)? = null
    private fun publishLive() {
        val f = fix
        // Missing accuracy, speed or bearing is passed as -1.0. The core builds the whole text;
        // selectedNode goes along, so a new selection changes the line at once.
        val line = if (f == null) "GPS: waiting for a position…" else Native.naviLive(
            expedition, f.latitude, f.longitude, f.time,
            if (f.hasAccuracy()) f.accuracy.toDouble() else -1.0,
            if (f.hasSpeed()) f.speed.toDouble() else -1.0,
            if (f.hasBearing()) f.bearing.toDouble() else -1.0,
            System.currentTimeMillis(), selectedNode,
        )
        onLive?.invoke(line)
    }
    /**
     * Set by reload; show reads it once when it builds the bar, so a later reload does not change
     * the dialog heading.
     */
    var title = ""; private set

    /**
     * Loading in the constructor gives the view its data before the first layout and the first
     * fit.
     */
    init { reload() }

    /** Reads the legs, marks and charts from the core again, and the tile profiles once. */
    fun reload() {
        // A reply that starts with "ERR: " carries the error text. Legs and marks are cleared,
        // while charts, profiles and the title are kept.
        val json = Native.naviMapJson(expedition)
        if (json.startsWith("ERR: ")) {
            problem = json.removePrefix("ERR: "); legs = emptyList(); marks = emptyList()
            invalidate(); return
        }
        problem = null
        val o = JSONObject(json)
        val mode = o.optString("mode")
        // Only the first line of the name goes into the title.
        title = "$mode — ${o.optString("name").lineSequence().firstOrNull().orEmpty()}"
        trek = o.optString("mode") == "Trek"

        val newLegs = mutableListOf<Leg>()
        val newMarks = mutableListOf<Mark>()
        val la = o.getJSONArray("legs")
        for (i in 0 until la.length()) {
            val leg = la.getJSONObject(i)
            // Colours repeat every six legs: the seventh leg gets the first colour again.
            val color = LEG_COLORS[i % LEG_COLORS.size]
            val ll = leg.getJSONArray("line")
            // Flat lat, lon pairs.
            val flat = DoubleArray(ll.length() * 2) { k -> ll.getJSONArray(k / 2).getDouble(k % 2) }
            val node = leg.optLong("node", -1L)
            val routed = leg.optBoolean("routed")
            // The null check comes first so that a JSON null label is read as empty and not as
            // text.
            val label = if (leg.isNull("label")) "" else leg.optString("label")
            newLegs += Leg(node, color, routed, flat, label)
            val hz = leg.getJSONArray("hazards")
            for (h in 0 until hz.length()) {
                val v = hz.getJSONObject(h)
                // Severity picks the triangle's colour; any other severity, including a missing
                // one, gets the third tone.
                val tone = when (v.optString("severity")) {
                    "danger" -> 0xFFD72828.toInt(); "info" -> 0xFF4682C8.toInt(); else -> 0xFFEB9614.toInt()
                }
                newMarks += Mark(v.optLong("node", -1L), v.getDouble("lat"), v.getDouble("lon"), v.optString("name"), hazard = true, color = tone)
            }
            val wp = leg.getJSONArray("waypoints")
            for (w in 0 until wp.length()) {
                val v = wp.getJSONObject(w)
                // Waypoints take their leg's colour, so they match the line.
                newMarks += Mark(v.optLong("node", -1L), v.getDouble("lat"), v.getDouble("lon"), v.optString("name"), hazard = false, color = color)
            }
        }
        // The start, when present, is added last with its own colour, and it can be picked like
        // any mark with a node.
        o.optJSONObject("start")?.let { s ->
            newMarks += Mark(
                s.optLong("node", -1L), s.getDouble("lat"), s.getDouble("lon"),
                s.optString("name"), hazard = false, color = 0xFF282832.toInt(),
            )
        }
        legs = newLegs
        marks = newMarks
        // Charts are read again on every reload, which closes the open packages and opens them
        // again.
        loadCharts()

        // The tile catalog is read only while profiles is empty. Later reloads keep the profiles
        // and the chosen profile, even if the mode changed.
        if (profiles.isEmpty()) {
            val cat = JSONObject(Native.naviTileLayers(if (trek) "trek" else "toern"))
            val arr = cat.getJSONArray("profiles")
            profiles = (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                val la = p.getJSONArray("layers")
                Profile(
                    p.getString("id"), p.getString("name"), p.optString("notice"),
                    (0 until la.length()).map { j ->
                        val l = la.getJSONObject(j)
                        val subs = l.getJSONArray("subdomains")
                        Layer(
                            l.getString("id"), l.getString("url"),
                            (0 until subs.length()).map { k -> subs.getString(k) },
                            l.getInt("maxZoom"), l.getString("attribution"),
                        )
                    },
                )
            }
            // When no profile matches the default id, indexOfFirst gives -1 and the first profile
            // is used.
            profile = profiles.indexOfFirst { it.id == cat.optString("default") }.coerceAtLeast(0)
        }
        invalidate()
    }

    /** Where chart package files are looked for by name. */
    fun chartFolder() = File(context.getExternalFilesDir(null) ?: context.filesDir, "charts")

    /** Closes the open packages and reads the chart list again; a package that cannot be opened
     *  gets a problem text instead of an open database. */
    private fun loadCharts() {
        // The old packages are closed before the list is replaced. absent is cleared so that chart
        // tiles found missing before are asked for again.
        charts.forEach { runCatching { it.db?.close() } }
        absent.clear()
        val newCharts = ArrayList<Chart>()
        // If the reply does not parse, arr is null and the view has no charts.
        val arr = runCatching { JSONObject(Native.naviChartsJson(expedition)).getJSONArray("charts") }.getOrNull()
        for (i in 0 until (arr?.length() ?: 0)) {
            val c = arr!!.getJSONObject(i)
            val bounds = c.getJSONArray("bounds")
            val wms = c.optString("kind") == "wms"
            // A package without zoom metadata is read as levels 0 to 18; WMS charts always keep
            // these defaults.
            var zmin = 0; var zmax = 18; var db: SQLiteDatabase? = null; var problem = ""
            if (!wms) {
                // The stored package path is tried first, then the file name under chartFolder.
                val file = listOf(File(c.optString("package")), File(chartFolder(), c.optString("file")))
                    .firstOrNull { it.isFile && it.canRead() }
                if (file == null) problem = "its file \"${c.optString("file")}\" is not on this device"
                else try {
                    db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
                    db.rawQuery("SELECT name, value FROM metadata WHERE name IN ('minzoom','maxzoom')", null).use { cr ->
                        while (cr.moveToNext()) {
                            // A value that is not a number is skipped and leaves the default in
                            // place.
                            val v = cr.getString(1).toIntOrNull() ?: continue
                            if (cr.getString(0) == "minzoom") zmin = v else zmax = v
                        }
                    }
                    // A range that the drawing code cannot use counts as a broken package: the
                    // catch closes it and records the reason.
                    if (zmin > zmax || zmax > 22) throw IllegalStateException("zoom range $zmin–$zmax")
                } catch (e: Exception) {
                    runCatching { db?.close() }; db = null
                    problem = "its file cannot be read as a chart package (${e.message ?: e.javaClass.simpleName})"
                }
            }
            // bounds are read in the order west, south, east, north, and opacity outside 0–1 is
            // clamped. A chart without a "visible" flag is visible.
            newCharts += Chart(
                c.getString("id"), c.optString("name"), wms, c.optBoolean("visible", true),
                c.optDouble("opacity", 1.0).toFloat().coerceIn(0f, 1f),
                bounds.getDouble(0), bounds.getDouble(1), bounds.getDouble(2), bounds.getDouble(3),
                c.optString("notice"), c.optString("attribution"), db, zmin, zmax, problem,
            )
        }
        charts = newCharts
    }

    fun reloadCharts() = loadCharts().also { invalidate() }

    /** Id, display line and visibility of each chart, for the chart list. */
    fun chartRows(): List<Triple<String, String, Boolean>> = charts.map {
        // A chart with a problem shows the reason in its row, so the list explains why nothing is
        // drawn.
        Triple(it.id,
            if (it.problem.isEmpty()) it.name + (if (it.wms) " (online)" else "")
            else "⚠ ${it.name} — ${it.problem}", it.visible)
    }
    /**
     * Returns the core's answer. The list is read again only when the core reports that the change
     * was stored, so a refused change leaves the view as it was.
     */
    fun setChartVisible(id: String, visible: Boolean) =
        Native.naviChartSetVisible(expedition, id, visible).also { if (it) { loadCharts(); invalidate() } }

    /** Draws the visible charts and returns one strip line per visible chart. */
    private fun drawCharts(canvas: Canvas): List<String> {
        val notes = mutableListOf<String>()
        for (c in charts) {
            if (!c.visible) continue
            // The edges go through sx and sy, so the outline wraps across the date line like the
            // legs. Latitudes are clamped to the Mercator range first.
            val left = sx(c.west); val right = sx(c.east)
            val top = sy(c.north.coerceAtMost(MAX_LAT)); val bottom = sy(c.south.coerceAtLeast(-MAX_LAT))
            // A chart with a problem gets an outline and a warning note, but never tiles.
            if (c.problem.isNotEmpty()) {
                chartFrame.color = 0xFFC83C3C.toInt()
                canvas.drawRect(left, top, right, bottom, chartFrame)
                notes += "⚠ ${c.name}: ${c.problem}"; continue
            }
            // Zooms above the package's highest level stretch its top level. At zoom 10.4 with
            // maxZoom 8, z is 8 and scale is 2^2.4, about 5.3.
            val z = floor(zoom).toInt().coerceIn(0, c.maxZoom)
            if (z < c.minZoom) {
                // Below the package's lowest level only its outline is drawn.
                chartFrame.color = 0xFF285AA0.toInt()
                canvas.drawRect(left, top, right, bottom, chartFrame)
            } else {
            val scale = 2.0.pow(zoom - z)
            val cx = projX(centerLon, z.toDouble()); val cy = projY(centerLat, z.toDouble())
            // x0 and y0 are the screen's top-left corner in pixel coordinates of level z.
            val x0 = cx - width / 2.0 / scale; val y0 = cy - height / 2.0 / scale
            val n = 1 shl z
            // Only the overlap of the screen and the chart bounds is requested. Unlike the base
            // layers, chart tiles do not wrap: columns outside 0 until n are skipped.
            var tx = maxOf(floor(x0 / 256.0).toInt(), floor(projX(c.west, z.toDouble()) / 256.0).toInt())
            val tx1 = minOf(floor((cx + width / 2.0 / scale) / 256.0).toInt(), floor(projX(c.east, z.toDouble()) / 256.0).toInt())
            var ty = maxOf(0, floor(y0 / 256.0).toInt(), floor(projY(c.north.coerceAtMost(MAX_LAT), z.toDouble()) / 256.0).toInt())
            val ty1 = minOf(n - 1, floor((cy + height / 2.0 / scale) / 256.0).toInt(), floor(projY(c.south.coerceAtLeast(-MAX_LAT), z.toDouble()) / 256.0).toInt())
            // Opacity becomes paint alpha: 0.5 gives 127.
            chartPaint.alpha = (c.opacity * 255).toInt().coerceIn(0, 255)
            while (ty <= ty1) { var x = tx; while (x <= tx1) {
                // A tile not loaded yet draws nothing and starts a load. Each arrival invalidates
                // the view, so it appears on a later frame.
                if (x in 0 until n && ty in 0 until n) chartTile(c, z, x, ty)?.let { bmp ->
                    val l = ((x * 256 - x0) * scale).toFloat(); val t = ((ty * 256 - y0) * scale).toFloat()
                    val d = (256 * scale).toFloat()
                    rect.set(l, t, l + d, t + d)
                    canvas.drawBitmap(bmp, null, rect, chartPaint)
                }; x++ }; ty++ }
            }
            // Each visible chart adds one note: its name, the attribution if there is one,
            // "(online)" for WMS, and the notice after a dot.
            notes += (if (c.attribution.isEmpty()) c.name else "${c.name} — ${c.attribution}") +
                (if (c.wms) " (online)" else "") + " · ${c.notice}"
        }
        return notes
    }

    fun profileName(): String = profiles.getOrNull(profile)?.name ?: ""

    fun nextProfile() {
        // The index wraps, so the profile button cycles through all profiles.
        if (profiles.isNotEmpty()) profile = (profile + 1) % profiles.size
        invalidate()
    }

    private fun chartTile(c: Chart, z: Int, x: Int, yDown: Int): Bitmap? {
        // Only the letters and digits of the id go into the key, which is also a cache path.
        val safe = c.id.filter { it.isLetterOrDigit() }.take(40)
        // The chart_ prefix keeps chart keys apart from base layer keys, both in memory and in the
        // disk cache.
        val key = "chart_$safe/$z/$x/$yDown"
        memory[key]?.let { return it }
        // A key in absent is not requested again until loadCharts clears the set.
        if (key in absent || key in loading) return null
        // Only failed WMS downloads are recorded in failedAt; a package tile that fails goes to
        // absent instead.
        if (System.currentTimeMillis() - (failedAt[key] ?: 0L) < RETRY_MS) return null
        val w = workers ?: return null
        // WMS tiles use the same download and disk cache as base tiles. The core builds the URL,
        // and an empty URL marks the tile as absent.
        if (c.wms) {
            val url = Native.naviChartTileUrl(expedition, c.id, z, x, yDown)
            if (url.isEmpty()) { absent += key; return null }
            loading += key
            val file = File(cacheDir, "$key.png")
            w.execute {
                val bmp = runCatching { fetch(url, file) }.getOrNull()
                main.post { loading -= key; if (bmp != null) { memory.put(key, bmp); failedAt.remove(key) } else failedAt[key] = System.currentTimeMillis(); invalidate() }
            }
            return null
        }
        // A chart whose package did not open has no db and so no tiles.
        val db = c.db ?: return null
        loading += key
        // The read runs on a worker. Row example: at z = 3 the top row, yDown 0, is tile_row 7. An
        // exception, an empty blob, a blob over MAX_TILE_BYTES or bytes that do not decode all
        // give null, and null marks the key absent.
        w.execute {
            val bmp = runCatching {
                // MBTiles count rows from the south.
                db.rawQuery(
                    "SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                    arrayOf("$z", "$x", "${(1 shl z) - 1 - yDown}"),
                ).use { cr -> if (cr.moveToFirst()) cr.getBlob(0)?.let { blob ->
                    if (blob.isEmpty() || blob.size > MAX_TILE_BYTES) null
                    else BitmapFactory.decodeByteArray(blob, 0, blob.size)
                } else null }
            }.getOrNull()
            // Back on the main thread, where the sets and the cache are changed.
            main.post { loading -= key; if (bmp != null) memory.put(key, bmp) else absent += key; invalidate() }
        }
        return null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Two threads cap how many loads run at once. A new pool is made on each attach because
        // detaching shuts the old one down.
        workers = Executors.newFixedThreadPool(2)
        // Detaching closed the packages.
        if (charts.isEmpty()) loadCharts()
    }
    override fun onDetachedFromWindow() {
        // Detaching stops location updates and drops queued loads. The list is emptied after
        // closing, so onAttachedToWindow knows to reopen the packages.
        if (gpsOn) stopGps()
        workers?.shutdownNow(); workers = null
        charts.forEach { runCatching { it.db?.close() } }; charts = emptyList()
        super.onDetachedFromWindow()
    }

    private fun tile(layer: Layer, z: Int, x: Int, y: Int): Bitmap? {
        // The key holds the wrapped column, so every copy of the world shares one bitmap.
        val key = "${layer.id}/$z/$x/$y"
        memory[key]?.let { return it }
        if (key in loading) return null
        if (System.currentTimeMillis() - (failedAt[key] ?: 0L) < RETRY_MS) return null
        val w = workers ?: return null
        // Placeholders are replaced as plain text. "{s}" takes a subdomain by (x + y) modulo their
        // count: x = 5 and y = 3 with three subdomains uses the third.
        var url = layer.url.replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y")
        if ("{s}" in url) {
            // A template that needs a subdomain when none is listed is never fetched.
            if (layer.subdomains.isEmpty()) return null
            url = url.replace("{s}", layer.subdomains[(x + y) % layer.subdomains.size])
        }
        loading += key
        val file = File(cacheDir, "$key.png")
        w.execute {
            val bmp = runCatching { fetch(url, file) }.getOrNull()
            // On the main thread, success clears the failure time and failure records it, and
            // either way the view redraws.
            main.post { loading -= key; if (bmp != null) { memory.put(key, bmp); failedAt.remove(key) } else failedAt[key] = System.currentTimeMillis(); invalidate() }
        }
        return null
    }

    /** A fresh file from the disk cache, else the network; an old cached file if the network fails. */
    private fun fetch(url: String, file: File): Bitmap? {
        // Runs on a worker. A cached file younger than FRESH_MS is decoded and used; if it does
        // not decode, the network is tried.
        val cached = file.isFile && file.length() > 0L
        if (cached && System.currentTimeMillis() - file.lastModified() < FRESH_MS) {
            BitmapFactory.decodeFile(file.path)?.let { return it }
        }
        val bytes = runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("User-Agent", "Rumima/0.1.0-tester Android (+https://tiles-app.example)")
                if (conn.responseCode == 200) {
                    // Only a 200 reply with a non-empty body of at most MAX_TILE_BYTES counts.
                    // Anything else, including a timeout after 15 s or a thrown error, leaves
                    // bytes null.
                    conn.inputStream.use { it.readBytes() }.takeIf { it.isNotEmpty() && it.size <= MAX_TILE_BYTES }
                } else null
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
        if (bytes != null) {
            // Downloaded bytes that are not an image give null; they are not cached, and the old
            // file is not used in their place.
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            // Written beside the target and renamed, so a half-written file is never read as a tile.
            runCatching {
                // A failed write is ignored, and the decoded bitmap is returned either way.
                file.parentFile?.mkdirs()
                val part = File(file.path + ".part")
                part.writeBytes(bytes)
                part.renameTo(file)
            }
            return bmp
        }
        // An old cached file is the fallback when the network gives nothing.
        return if (cached) BitmapFactory.decodeFile(file.path) else null
    }

    companion object {
        /** Cached tiles younger than this are used without asking the network. */
        private const val FRESH_MS = 30L * 24 * 60 * 60 * 1000
        /**
         * The latitude at which the Web Mercator world is square; projections and chart bounds are
         * clamped to it.
         */
        private const val MAX_LAT = 85.05112877980659
        /**
         * Largest tile accepted, 2 MiB, from the network or from a package.
         */
        private const val MAX_TILE_BYTES = 2 * 1024 * 1024
        /**
         * Zoom limits for gestures and for fit.
         */
        private const val MAX_ZOOM = 19.0
        private const val MIN_ZOOM = 1.0
        /** A failed tile is not asked for again before this. */
        private const val RETRY_MS = 20_000L
        /** A fix older than this is drawn grey and without its heading. */
        private const val STALE_MS = 15_000L

        /** Leg colours by route order. */
        private val LEG_COLORS = intArrayOf(
            0xFF1E6EC8.toInt(), 0xFFC84628.toInt(), 0xFF1E8C5A.toInt(),
            0xFF9646B4.toInt(), 0xFFBE8214.toInt(), 0xFF148C96.toInt(),
        )

        /**
         * Builds a full-screen dialog with the bar on top, the map filling the middle, and the
         * live and status lines below. onPick receives the picked node id, and onClose runs on any
         * dismissal.
         */
        fun show(activity: Activity, expedition: Long, selected: Long, focusLeg: Long = -1L, note: String = "", onPick: (Long) -> Unit, onClose: () -> Unit, pickChart: ((() -> Unit) -> Unit)? = null, onEdited: () -> Unit = {}) {
            val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar)

            val status = TextView(activity).apply {
                setTextColor(0xFFFFFFFF.toInt()); textSize = 13f; setPadding(16, 6, 16, 6)
                // A given note replaces the tap hint until a mark is picked.
                text = note.ifEmpty { "Tap a mark to select its node" }
            }

            val map = NaviMapView(activity, expedition, onPick = { nd, nm ->
                status.text = "$nm · node $nd"
                onPick(nd)
            })
            // Both are set before the first layout, so the selection shows at once and the first
            // fit can frame focusLeg.
            map.selectedNode = selected
            map.focusLeg = focusLeg

            fun small(label: String, h: (Button) -> Unit) =
                Button(activity).apply { text = label; isAllCaps = false; setOnClickListener { h(this) } }

            val bar = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(0xFF1C1E24.toInt())
                addView(TextView(activity).apply {
                    text = "🗺 ${map.title}"
                    setTextColor(0xFFFFFFFF.toInt()); textSize = 15f; setPadding(16, 0, 8, 0); maxLines = 1
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // The button's label follows the profile name after each switch.
                addView(small(map.profileName()) { b -> map.nextProfile(); b.text = map.profileName() })
                addView(small("Fit") { map.fit() })
                // pickChart receives a callback to run after the charts change; without pickChart
                // the button does nothing.
                addView(small("Charts") { pickChart?.invoke { map.reloadCharts(); onEdited() } })
                // When the GPS is off, it starts. When it is on and following, it stops. When it
                // is on but not following, it recentres and follows again, and the label stays. A
                // start error goes to the status line and leaves the label as it was.
                addView(small("📡 GPS") { b ->
                    if (map.isGpsOn) {
                        if (map.isFollowing) { map.stopGps(); b.text = "📡 GPS" } else map.followGps()
                    } else {
                        map.startGps()?.let { status.text = it; return@small }
                        b.text = "⏹ GPS"
                    }
                })
                addView(small("✕") { dialog.dismiss() })
            }
            val shortLive = TextView(activity).apply {
                setTextColor(0xFF96D2FF.toInt()); textSize = 13f; setPadding(16, 6, 16, 0)
                visibility = View.GONE
            }
            // An empty line hides the live text, which happens when the GPS stops.
            map.onLive = { line -> shortLive.text = line; shortLive.visibility = if (line.isEmpty()) View.GONE else View.VISIBLE }
            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFF1C1E24.toInt())
                // Height 0 with weight 1 gives the map all the height the other rows leave.
                addView(bar); addView(map, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)); addView(shortLive); addView(status)
            }
            dialog.setContentView(root)
            // Dismissing removes the window, which detaches the map, and that stops the GPS and
            // the workers.
            dialog.setOnDismissListener { onClose() }
            dialog.show()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        // The width is zero until the first layout, so fitting waits for a size. Once fitted is
        // set, later resizes keep the view.
        if (!fitted) fit()
    }

    // ─── Transform ───────────────────────────────────────────────────────────
    // Web Mercator pixels at a fractional zoom.

    private fun worldPx(z: Double) = 256.0 * 2.0.pow(z)
    /**
     * Longitude 0 at zoom 0 gives 128, the middle of the 256-pixel world; each zoom level doubles
     * it.
     */
    private fun projX(lon: Double, z: Double) = (lon + 180) / 360.0 * worldPx(z)
    private fun projY(lat: Double, z: Double): Double {
        val la = Math.toRadians(lat.coerceIn(-MAX_LAT, MAX_LAT))
        // Latitude 0 at zoom 0 gives 128. y grows southwards, and MAX_LAT maps to 0.
        return (1.0 - ln(tan(la) + 1.0 / cos(la)) / PI) / 2.0 * worldPx(z)
    }
    /**
     * The result is wrapped into -180 to 180, so panning past the date line continues on the other
     * side.
     */
    private fun unLon(x: Double, z: Double) = ((x / worldPx(z) * 360.0 - 180.0 + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
    /**
     * y is clamped to the world before inverting, so dragging past a pole stops at MAX_LAT.
     */
    private fun unLat(y: Double, z: Double) = Math.toDegrees(
        atan(sinh(PI * (1.0 - 2.0 * (y / worldPx(z)).coerceIn(0.0, 1.0)))))
        .coerceIn(-MAX_LAT, MAX_LAT)

    /** Screen x for a longitude, wrapped to the copy of the world nearest the centre. */
    private fun sx(lon: Double): Float {
        val w = worldPx(zoom)
        var d = projX(lon, zoom) - projX(centerLon, zoom)
        // Example at zoom 0 with the centre at 170 and lon −170: d is −241.8 pixels, which wraps
        // to +14.2, so the point sits just right of the centre and not a world away.
        d = ((d + w / 2) % w + w) % w - w / 2
        return (width / 2.0 + d).toFloat()
    }
    /**
     * y does not wrap; areas beyond the poles stay empty.
     */
    private fun sy(lat: Double) = (height / 2.0 + projY(lat, zoom) - projY(centerLat, zoom)).toFloat()

    private fun panBy(dx: Float, dy: Float) {
        // Moving the centre against the finger's movement makes the map follow the finger.
        var cx = projX(centerLon, zoom) - dx; var cy = projY(centerLat, zoom) - dy
        centerLon = unLon(cx, zoom); centerLat = unLat(cy, zoom)
    }

    private fun zoomAbout(fx: Float, fy: Float, z: Double) {
        val newZoom = z.coerceIn(MIN_ZOOM, MAX_ZOOM)
        // Keep the point under the fingers under the fingers.
        val ax = projX(centerLon, zoom) + fx - width / 2.0
        val ay = projY(centerLat, zoom) + fy - height / 2.0
        val lon = unLon(ax, zoom); val lat = unLat(ay, zoom)
        zoom = newZoom
        // The new centre puts that same position back under the focus at the new zoom.
        centerLon = unLon(projX(lon, zoom) - (fx - width / 2.0), zoom)
        centerLat = unLat(projY(lat, zoom) - (fy - height / 2.0), zoom)
    }

    /** Frames the marks and legs, or only the focused leg on the first call. */
    fun fit() {
        if (width == 0 || height == 0) return
        val lats = mutableListOf<Double>(); val lons = mutableListOf<Double>()
        // Only a leg with at least two points, four values, can be framed alone.
        val focused = if (fitted) null else legs.firstOrNull { it.node == focusLeg && it.line.size >= 4 }
        val sources = focused?.let { listOf(it) } ?: legs
        // Marks count only when the whole expedition is framed.
        if (focused == null) marks.forEach { lats += it.lat; lons += it.lon }
        for (leg in sources) { var i = 0; while (i < leg.line.size / 2) { lats += leg.line[i * 2]; lons += leg.line[i * 2 + 1]; i++ } }
        fitted = true
        // With nothing to frame, the default view is restored.
        if (lats.isEmpty()) { centerLat = 50.0; centerLon = 10.0; zoom = 4.0; invalidate(); return }

        // Longitudes relative to the first one, wrapped to the nearer side, so a date line crossing
        // does not fit the whole world.
        val ref = projX(lons[0], 0.0)
        val ww = worldPx(0.0)
        var lo = 0.0; var hi = 0.0
        for (i in lats.indices) {
            var dx = projX(lons[i], 0.0) - ref
            // Example: longitudes 179 and −179 give dx values of 0 and about +1.4 pixels at zoom
            // 0, not −254.6, so the fit spans the short way.
            dx = ((dx + ww / 2) % ww + ww) % ww - ww / 2
            lo = min(lo, dx); hi = max(hi, dx)
        }
        // y does not wrap, so plain minimum and maximum are used.
        val yLo = lats.minOf { projY(it, 0.0) }; val yHi = lats.maxOf { projY(it, 0.0) }
        val inset = 56f * dp
        // The zoom at which an extent measured at zoom 0 fills the span less the insets;
        // unbounded for a single point.
        fun room(span: Int, extent: Double) = if (extent <= 0) Double.POSITIVE_INFINITY
            else log2(max(1.0, span - inset * 2.0) / extent)

        // Example: width 1080 with an inset of 154 leaves 772 pixels. An extent of 1.42 at zoom 0
        // gives log2(772 / 1.42), about 9.1.
        val byWidth = room(width, hi - lo)
        val byHeight = room(height, yHi - yLo)
        // A single point, or points that coincide, gives infinity in both directions, and zoom 12
        // is used.
        zoom = min(byWidth, byHeight).let { if (it.isInfinite()) 12.0 else it }.coerceIn(MIN_ZOOM, MAX_ZOOM)
        // The centre is the middle of the wrapped span; unLon brings it back into −180 to 180.
        centerLon = unLon(ref + (lo + hi) / 2.0, 0.0); centerLat = unLat((yLo + yHi) / 2.0, 0.0)
        invalidate()
    }

    // ─── Gestures ────────────────────────────────────────────────────────────

    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown lets the detector go on to report scrolls and taps.
        override fun onDown(e: MotionEvent) = true
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Dragging stops following the GPS.
            follow = false
            // The scroll distances are the old position minus the new one, so they are negated to
            // move the map with the finger.
            panBy(-dx, -dy); invalidate(); return true
        }
        // A double tap zooms in one level about the tapped point.
        override fun onDoubleTap(e: MotionEvent): Boolean { zoomAbout(e.x, e.y, zoom + 1); invalidate(); return true }
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Only marks with a node can be picked.
            val hit = marks.filter { it.node >= 0 }.minByOrNull {
                val mx = sx(it.lon) - e.x; val my = sy(it.lat) - e.y
                mx * mx + my * my
            } ?: return true
            if (hypot(sx(hit.lon) - e.x, sy(hit.lat) - e.y) <= 22 * dp) {
                selectedNode = hit.node
                onPick(hit.node, hit.name)
                // With the GPS on, the live line reflects the new selection at once rather than on
                // the next tick.
                if (gpsOn) publishLive()
                invalidate()
            }
            return true
        }
    })

    private val pinch = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // The scale factor becomes a zoom step: a factor of 2 adds one level, and 0.5 takes
            // one away.
            zoomAbout(detector.focusX, detector.focusY, zoom + ln(detector.scaleFactor.toDouble()) / ln(2.0))
            invalidate(); return true
        }
    })

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The pinch detector gets every event, so it sees a pinch from its start.
        pinch.onTouchEvent(ev)
        // Taps and drags are ignored while a pinch is going on.
        if (!pinch.isInProgress) gestures.onTouchEvent(ev)
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }

    // ─── Drawing ─────────────────────────────────────────────────────────────

    /** Reused for every tile and plate, so drawing allocates no rectangles. */
    private val rect = RectF()
    private val path = Path()
    override fun onDraw(canvas: Canvas) {
        // Drawn from the bottom up: background, base layers in list order, charts, legs, marks,
        // the GPS fix, then texts.
        canvas.drawColor(0xFFD6DCE0.toInt())

        val p = profiles.getOrNull(profile)
        for (layer in (p?.layers ?: emptyList())) {
            // Each layer is clamped to its own maxZoom and stretched above it.
            val z = floor(zoom).toInt().coerceIn(0, layer.maxZoom)
            val scale = 2.0.pow(zoom - z)
            val cx = projX(centerLon, z.toDouble()); val cy = projY(centerLat, z.toDouble())
            val x0 = cx - width / 2.0 / scale; val y0 = cy - height / 2.0 / scale
            val n = 1 shl z
            val tx0 = floor(x0 / 256.0).toInt(); val tx1 = floor((cx + width / 2.0 / scale) / 256.0).toInt()
            // Rows outside the world are skipped; columns wrap below.
            val ty0 = max(0, floor(y0 / 256.0).toInt()); val ty1 = min(n - 1, floor((cy + height / 2.0 / scale) / 256.0).toInt())
            var ty = ty0
            while (ty <= ty1) {
                var tx = tx0
                while (tx <= tx1) {
                    // Example: tx = −1 with n = 4 loads column 3. The position still uses the
                    // unwrapped tx, so world copies sit side by side.
                    val wx = ((tx % n) + n) % n
                    tile(layer, z, wx, ty)?.let { bmp ->
                        val l = ((tx * 256 - x0) * scale).toFloat()
                        val t = ((ty * 256 - y0) * scale).toFloat()
                        val s = (256 * scale).toFloat()
                        rect.set(l, t, l + s, t + s)
                        canvas.drawBitmap(bmp, null, rect, tilePaint)
                    }
                    tx++
                }
                ty++
            }
        }

        val notes = drawCharts(canvas)

        for (leg in legs) {
            // A leg needs at least two points to draw.
            if (leg.line.size < 4) continue
            path.reset()
            for (i in 0 until leg.line.size / 2) {
                // The line holds latitude first, so x comes from the odd index.
                val px = sx(leg.line[i * 2 + 1]); val py = sy(leg.line[i * 2])
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            // The selected leg is drawn 5 dp wide, the others 3 dp.
            val stroke = (if (leg.node == selectedNode) 5f else 3f) * dp
            // A white casing under the coloured line.
            line.pathEffect = null
            line.color = 0xD7FFFFFF.toInt()
            // The casing is 3 dp wider than the line, leaving 1.5 dp of casing on each side.
            line.strokeWidth = 3 * dp + stroke
            canvas.drawPath(path, line)
            line.color = leg.color
            line.strokeWidth = stroke
            // A leg without a route is dashed.
            line.pathEffect = if (leg.routed) null else DashPathEffect(floatArrayOf(9 * dp, 7 * dp), 0f)
            canvas.drawPath(path, line)
            if (!leg.routed && leg.label.isNotEmpty()) {
                // The label sits at the middle of the first segment, offset up and to the right.
                // Only the text before " · " is shown.
                val rx = (sx(leg.line[1]) + sx(leg.line[3])) / 2f
                val ry = (sy(leg.line[0]) + sy(leg.line[2])) / 2f
                plate(canvas, leg.label.substringBefore(" · ") + " — not a route", rx + 8 * dp, ry - 8 * dp, small)
            }
        }
        // The dash is cleared so the mark outlines drawn next are solid.
        line.pathEffect = null

        // Lines before marks, so the marks sit on top.
        for (m in marks) {
            val mx = sx(m.lon); val my = sy(m.lat)
            // The node check keeps marks without a node from lighting up when nothing is selected.
            val hot = m.node >= 0 && m.node == selectedNode
            if (m.hazard) {
                val s = if (hot) 13f * dp else 9f * dp
                // A triangle with its apex s above the point and its base 0.8 s below it.
                path.reset(); path.moveTo(mx, my - s); path.lineTo(mx + s, my + s * 0.8f); path.lineTo(mx - s, my + s * 0.8f); path.close()
                fill.color = m.color; canvas.drawPath(path, fill)
                line.color = 0xFFFFFFFF.toInt(); line.strokeWidth = 2 * dp
                canvas.drawPath(path, line)
            } else {
                if (hot) {
                    line.color = 0xFF00DCFF.toInt(); line.strokeWidth = 3 * dp
                    canvas.drawCircle(mx, my, 12 * dp, line)
                }
                fill.color = 0xFFFFFFFF.toInt(); canvas.drawCircle(mx, my, 6.5f * dp, fill)
                line.color = m.color; line.strokeWidth = 3 * dp
                canvas.drawCircle(mx, my, 6.5f * dp, line)
            }
            // Only the first line of the name is shown, cut to 40 characters.
            val label = m.name.lineSequence().firstOrNull().orEmpty().take(40)
            plate(canvas, label, mx + 11 * dp, my + 4 * dp, text)
        }

        // The GPS fix: grey once stale, with an accuracy ring and, while moving, a heading wedge.
        val here = fix
        if (here != null) {
            val x = sx(here.longitude); val y = sy(here.latitude)
            // Staleness compares the fix's time with the device clock.
            val stale = System.currentTimeMillis() - here.time > STALE_MS
            val tone = if (stale) 0xFF82828C.toInt() else 0xFF146EF0.toInt()
            if (here.hasAccuracy()) {
                // Ground metres per screen pixel. For example, at latitude 60° and zoom 14 this is
                // about 4.78, so a 50 m accuracy gives a ring of about 10.5 pixels.
                val metersPerPx = 156543.03392 * cos(Math.toRadians(here.latitude)) / 2.0.pow(zoom)
                val rr = (here.accuracy / metersPerPx).toFloat()
                // The ring is drawn only when it reaches beyond the 9 dp white disc of the dot.
                if (rr > 9 * dp) {
                    // The tone's alpha is replaced, giving a faint fill and a stronger outline in
                    // the same colour.
                    fill.color = (tone and 0x00FFFFFF) or 0x2D000000
                    canvas.drawCircle(x, y, rr, fill)
                    line.color = (tone and 0x00FFFFFF) or 0x8C000000.toInt()
                    line.strokeWidth = 1.5f * dp
                    canvas.drawCircle(x, y, rr, line)
                }
            }
            // The heading is shown only when the fix is fresh and moving at 0.5 m/s or faster. The
            // wedge is drawn pointing up and rotated by the bearing about the dot.
            if (!stale && here.hasBearing() && here.hasSpeed() && here.speed >= 0.5f) {
                canvas.save(); canvas.rotate(here.bearing, x, y)
                path.reset(); path.moveTo(x, y - 24f * dp); path.lineTo(x + 7f * dp, y - 9f * dp); path.lineTo(x - 7f * dp, y - 9f * dp); path.close()
                fill.color = tone; canvas.drawPath(path, fill); canvas.restore()
            }
            // The dot is drawn last so it sits on top of the ring and the wedge.
            fill.color = 0xFFFFFFFF.toInt(); canvas.drawCircle(x, y, 9f * dp, fill)
            fill.color = tone; canvas.drawCircle(x, y, 6.5f * dp, fill)
        }
        // The error text is drawn at mid-height on the left.
        problem?.let { plate(canvas, it, 8 * dp, height / 2f, text) }
        // The hint shows only when the data loaded but holds no position at all.
        if (problem == null && marks.isEmpty() && legs.all { it.line.isEmpty() })
            plate(canvas, "No positions yet — give waypoints a latitude and a longitude (🗺 Navi).", 8 * dp, height / 2f, text)

        // The profile's notice, in red at the top.
        p?.notice?.takeIf { it.isNotEmpty() }?.let {
            text.color = 0xFF961414.toInt()
            plate(canvas, it, 8 * dp, 20 * dp, text)
            // The shared text paint goes back to its usual colour for the mark labels of the next
            // frame.
            text.color = 0xFF14141E.toInt()
        }

        // Attributions of all layers in the profile, joined on one line at the bottom.
        p?.layers?.joinToString(" · ") { it.attribution }?.let { plate(canvas, it, 6 * dp, height - 8 * dp, small) }

        // Chart lines stacked upwards above the attribution line.
        var cursor = height - 8f * dp - 16f * dp
        // Reversing puts the last note lowest; each earlier note sits 15 dp above the one after
        // it.
        for (note in notes.asReversed()) {
            plate(canvas, note, 6 * dp, cursor, small)
            cursor -= 15 * dp
        }
    }

    /** Text on a pale rounded plate, so it stays readable over any tile. */
    private fun plate(canvas: Canvas, s: String, x: Float, y: Float, p: Paint) {
        // Empty text draws no plate.
        if (s.isEmpty()) return
        val w = p.measureText(s)
        fill.color = 0xD7FFFFFF.toInt()
        // Ascent is negative, so the plate runs from above the text to below its baseline, with 2
        // dp of padding vertically and 3 dp horizontally.
        rect.set(x - 3 * dp, y + p.ascent() - 2 * dp, x + w + 3 * dp, y + p.descent() + 2 * dp)
        canvas.drawRoundRect(rect, 3 * dp, 3 * dp, fill)
        canvas.drawText(s, x, y, p)
    }

    /**
     * A named set of layers, drawn bottom to top in list order; notice is empty when there is
     * none.
     */
    private class Profile(val id: String, val name: String, val notice: String, val layers: List<Layer>)
    /**
     * A tile layer with a URL template, subdomains for "{s}", and the highest level it serves,
     * which is stretched for closer zooms.
     */
    private class Layer(val id: String, val url: String, val subdomains: List<String>, val maxZoom: Int, val attribution: String)
    /**
     * One chart of the expedition: an MBTiles package ([db], with the zoom levels read from it)
     * or an online WMS ([wms]). [problem] is empty when the chart can be drawn.
     */
    private class Chart(
        val id: String, val name: String, val wms: Boolean, var visible: Boolean, val opacity: Float,
        val west: Double, val south: Double, val east: Double, val north: Double,
        val notice: String, val attribution: String, val db: SQLiteDatabase?, val minZoom: Int,
        val maxZoom: Int, val problem: String,
    )
    /**
     * A leg drawn as a polyline. node is −1 when the leg cannot be selected, line holds flat
     * latitude and longitude pairs, and routed false draws it dashed.
     */
    private class Leg(val node: Long, val color: Int, val routed: Boolean, val line: DoubleArray, val label: String)
    /**
     * A waypoint, hazard or start point. node −1 means it cannot be picked, and hazard draws a
     * triangle instead of a circle.
     */
    private class Mark(val node: Long, val lat: Double, val lon: Double, val name: String, val hazard: Boolean, val color: Int)
}
