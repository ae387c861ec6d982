/*
 * Checks Navi in MainActivity and Native: tagging nodes as expedition, leg, waypoint or hazard
 * through dialogs, drawing NaviMapView from TileStub tiles, the live GPS line, chart visibility
 * and chart tile URLs. The helpers navi and type click list rows and fill text fields of the
 * latest AlertDialog, so every step relies on the dialog before it having opened. tripFile writes
 * a config whose tile_url points at TileStub, together with a hand-built trip map, and trip
 * records that map as recent so the activity opens it.
 */
package com.selrivan.rumima

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.selrivan.rumima.stubs.TileStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NaviTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun <T> views(v: View, c: Class<T>): List<T> = allViews(v).filter(c::isInstance).map(c::cast)
    private fun latest() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Opens the Navi dialog of [node] and picks the rows [picks] of it and the lists that follow. */
    private fun navi(act: MainActivity, node: Long, vararg picks: Int) {
        // Navi acts on the selected node, so the node is selected before the button is pressed.
        act.selected = node
        views(act.panel, Button::class.java).first { it.text == "🧭 Navi" }.performClick()
        // Idling before each pick makes the list opened by the previous pick the one that gets
        // clicked.
        for (p in picks) { idle(); shadowOf(latest()).clickOnItem(p) }
        idle()
    }

    private fun type(vararg v: String) {
        val d = latest()
        // Fields are filled in order, and any field without a given value is cleared, so type()
        // with no values empties them all.
        views(d.window!!.decorView, EditText::class.java).forEachIndexed { i, e -> e.setText(v.getOrElse(i) { "" }) }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun fix(lat: Double, lon: Double) {
        // Location permission is granted first so the app receives the simulated fix, which
        // carries 8 m accuracy.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply {
            latitude = lat; longitude = lon; accuracy = 8f; time = System.currentTimeMillis()
        })
    }

    /** Ids (pre-order): 0 Trip (Trek, a WMS chart), 1 Harbour, 2 Leg 1, 3 A, 4 B, 5 C, 6 Leg 2, 7 D, 8 Rocks. */
    private fun tripFile(tiles: TileStub): File {
        File(app.filesDir, "config.json").writeText(JSONObject().put("tile_url", tiles.template).toString())
        fun node(title: String, tag: JSONObject, vararg kids: JSONObject) =
            JSONObject().put("title", title).put("navi", tag.toString()).put("children", JSONArray(kids.toList()))
        fun tag(type: String, vararg kv: Pair<String, Any>) = JSONObject(kv.toMap()).put("type", type)
        fun wp(t: String, lat: Double, lon: Double) = node(t, tag("waypoint", "lat" to lat, "lon" to lon, "kind" to "waypoint"))
        // The chart covers longitudes 9.5 to 11.0 and latitudes 53.5 to 54.5 at zooms 8 to 14, and
        // tile URLs outside those limits come back empty below.
        val chart = JSONObject().put("id", "sea").put("name", "Sea chart").put("kind", "wms").put("layers", "depth")
            .put("url", tiles.template.substringBefore("{z}") + "wms").put("bounds", JSONArray(listOf(9.5, 53.5, 11.0, 54.5)))
            .put("minZoom", 8).put("maxZoom", 14)
        val root = node("Trip", tag("expedition", "mode" to "Trek", "status" to "active", "charts" to JSONArray().put(chart)),
            wp("Harbour", 53.9, 9.9),
            node("Leg 1", tag("leg", "status" to "active"), wp("A", 54.0, 10.0), wp("B", 54.1, 10.1), wp("C", 54.2, 10.2)),
            node("Leg 2", tag("leg", "status" to "planned"), wp("D", 54.3, 10.3), node("Rocks", tag("hazard", "severity" to "danger"))))
        return File(LocalStore.dir(app), "trip.rmmx").apply { writeText(JSONObject().put("rumima", 1).put("root", root).toString()) }
    }

    private fun trip(tiles: TileStub): MainActivity {
        RecentMaps.add(app, "trip.rmmx", "local", tripFile(tiles).absolutePath)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test fun naviDialogTagsExpeditionLegWaypointsAndHazard() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = Native.root()
        val leg = Native.addChild(root)
        val (camp, well, ford) = List(3) { Native.addChild(leg) }
        listOf(leg to "Day 1", camp to "Camp", well to "Well", ford to "Ford").forEach { Native.setTitle(it.first, it.second) }
        fun info() = act.infoView.text.toString()

        // The info line confirms that these picks leave the root as an active Trek expedition.
        navi(act, root, 7, 0, 1)
        assertEquals("🥾 Trek is active", info())
        navi(act, leg, 6, 0)
        // With the latitude left empty, the waypoint is refused with a message.
        navi(act, camp, 0, 1); type("", "10.2")
        assertTrue(info(), info().startsWith("A waypoint needs a latitude"))
        // Elevation 12 shows up later in the tree JSON as ele 12, next to kind camp.
        navi(act, camp, 0, 1); type("54.1", "10.2", "12")
        navi(act, camp, 2, 1)
        assertEquals("waypoint is a camp", info())
        // A latitude alone is refused.
        navi(act, camp, 3, 1); type("54.2")
        assertEquals("Latitude and longitude are both needed", info())
        // With a fix at 54.3, 10.4, this pick gives Well the GPS position, which later appears in
        // the leg's line.
        fix(54.3, 10.4)
        navi(act, well, 0, 0)
        assertEquals("This is now a waypoint", info())
        navi(act, ford, 1, 1); type()
        navi(act, ford, 4, 2)
        navi(act, ford, 5, 1); type("54.15", "10.3")
        assertEquals("hazard position set", info())

        // The leg's line lists its positioned waypoints in order, Camp at 54.1, 10.2 and then Well
        // at 54.3, 10.4, while Ford, a hazard, appears under hazards with danger severity.
        val o = JSONObject(Native.naviMapJson(root))
        assertEquals("Trek", o.getString("mode"))
        val l = o.getJSONArray("legs").getJSONObject(0)
        assertEquals("Day 1 · planned", l.getString("label"))
        assertEquals("[[54.1,10.2],[54.3,10.4]]", l.getJSONArray("line").toString())
        assertEquals("danger", l.getJSONArray("hazards").getJSONObject(0).getString("severity"))
        // treeJson holds each navi tag as an escaped JSON string, which is why the backslashes are
        // there.
        assertTrue(Native.treeJson().contains("\\\"ele\\\":12,\\\"kind\\\":\\\"camp\\\""))
        // Tagging marks the map dirty, as the trailing dot in the title shows.
        assertTrue(act.titleView.text.endsWith(" •"))
    }

    @Test fun aHazardPositionWithOneCoordinateKeepsTheTag() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val n = Native.addChild(Native.root())
        // A hazard first gets both coordinates; a later update with only one coordinate must fail
        // and leave the earlier tag unchanged.
        navi(act, n, 1, 1); type("54.3", "10.3")
        navi(act, n, 5, 1); type("54.4")
        assertTrue(act.infoView.text.startsWith("A hazard position needs both"))
        val kids = JSONObject(Native.treeJson()).getJSONArray("children")
        // The last child is n, and its stored tag still holds the full position and caution
        // severity.
        assertEquals("""{"severity":"caution","lat":54.3,"lon":10.3,"type":"hazard"}""", kids.getJSONObject(kids.length() - 1).getString("navi"))
    }

    @Test fun showMapDrawsStandInTilesPicksAMarkAndShowsTheGpsLine() = TileStub().start().use { tiles ->
        val act = trip(tiles)
        // Node 2 is Leg 1 according to the id list on tripFile.
        navi(act, 2, 8) // from Leg 1: the first fit frames A–C, so B sits in the middle
        val dialog = ShadowDialog.getLatestDialog()
        val map = views(dialog.window!!.decorView, NaviMapView::class.java).single()
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        // Tiles arrive asynchronously after the first draw.
        awaitMain { tiles.served.isNotEmpty() }
        val z = tiles.served[0].substringBefore('/').toInt()
        // This is the web-mercator x tile of B's longitude: at zoom 10, (10.1 + 180) / 360 × 1024
        // = 540.7, so tile 540 must be among the requests.
        assertTrue(tiles.served.toString(), tiles.served.any { it.split('/')[1].toInt() == ((10.1 + 180) / 360 * (1 shl z)).toInt() })

        val t = SystemClock.uptimeMillis()
        for ((dt, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP))
            // A tap in the middle of the map hits B, which the first fit centres, and shows its
            // label with node id 4.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, map.width / 2f, map.height / 2f, 0))
        // Advancing the clock by a second lets any delayed tap handling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val texts = views(dialog.window!!.decorView, TextView::class.java).filter { it !is Button }
        assertTrue(texts.any { it.text == "B · node 4" })

        // A fix is sent both before and after pressing GPS, so a location arrives while tracking
        // is on.
        fix(54.0, 10.1)
        views(dialog.window!!.decorView, Button::class.java).first { it.text == "📡 GPS" }.performClick()
        fix(54.0, 10.1)
        idle()
        val live = texts.first { it.text.startsWith("📡") }.text.toString()
        // From 54.0, 10.1 to B at 54.1, 10.1 is 0.1° of latitude, which is about 11.1 km due
        // north, shown with the fix's ±8 m accuracy.
        assertTrue(live, live.contains("±8 m · 11.1 km to B, 0° N"))

        dialog.dismiss(); idle()
        // Closing the dialog selects the mark that was last tapped, B, which is node 4.
        assertEquals(4L, act.selected)
    }

    @Test fun chartListHidesAndShowsTheExpeditionsChart() = TileStub().start().use { tiles ->
        val act = trip(tiles)
        // Node 0 is the trip root, which holds the chart.
        navi(act, 0, 8)
        val charts = views(ShadowDialog.getLatestDialog().window!!.decorView, Button::class.java).first { it.text == "Charts" }
        fun visible() = JSONObject(Native.naviChartsJson(0)).getJSONArray("charts").getJSONObject(0).getBoolean("visible")
        // The row text shows the state before the click: 👁 while the chart is visible, after which
        // the click hides it, and 🚫 while it is hidden, after which the click shows it again.
        for ((row, shown) in listOf("👁 Sea chart" to false, "🚫 Sea chart" to true)) {
            charts.performClick(); idle()
            assertEquals(row, latest().listView.adapter.getItem(0))
            shadowOf(latest()).clickOnItem(0); idle()
            assertEquals(shown, visible())
        }
        // Chart visibility is stored in the map, so toggling it marks the map dirty.
        assertTrue(act.titleView.text.endsWith(" •"))
    }

    @Test fun tagBodiesLegsStartAndChartZoomRange() = TileStub().start().use { tiles ->
        assertEquals("", Native.load(tripFile(tiles).absolutePath))
        val n = Native.addChild(Native.root())
        fun tag(body: String) = Native.naviSetTag(n, body, "")
        // A tag body is v1, then the type, then key=value pairs; a negative longitude and a
        // decimal elevation are accepted.
        assertEquals("", tag("v1 waypoint lat=54.5 lon=-3.25 ele=120.5 kind=camp"))
        // null coordinates, a latitude of 91 and a missing latitude are all refused.
        for (bad in listOf("lat=null lon=null", "lat=91 lon=3", "lon=3"))
            assertTrue(tag("v1 waypoint $bad kind=waypoint").startsWith("A waypoint needs a latitude"))
        // A hazard without any position is accepted.
        assertEquals("", tag("v1 hazard severity=info"))
        assertEquals("", tag("v1 hazard severity=info lat=1.5 lon=2.5"))
        assertTrue(tag("v1 hazard severity=info lat=1.5").startsWith("A hazard position needs both"))
        assertEquals("A leg needs a status", tag("v1 leg"))
        // Only v1 bodies are recognised.
        assertEquals("Not a navi tag (v1 …)", tag("v2 leg status=done"))
        val kids = JSONObject(Native.treeJson()).getJSONArray("children")
        assertEquals("""{"severity":"info","lat":1.5,"lon":2.5,"type":"hazard"}""", kids.getJSONObject(kids.length() - 1).getString("navi"))

        // After node 0 is retagged, naviMapJson reports the new mode and status and a start named
        // Harbour.
        assertEquals("", Native.naviSetTag(0, "v1 expedition mode=Toern status=done", ""))
        val o = JSONObject(Native.naviMapJson(0))
        assertEquals("Toern done Harbour", "${o["mode"]} ${o["status"]} ${o.getJSONObject("start")["name"]}")
        val leg2 = o.getJSONArray("legs").getJSONObject(1)
        // Leg 2 counts D as its one waypoint but has an empty line, and Rocks, a hazard with no
        // position, is not listed among its hazards.
        assertEquals("[] 1 0", "${leg2["line"]} ${leg2.getJSONArray("waypoints").length()} ${leg2.getJSONArray("hazards").length()}")
        // Node 2 is a leg, so asking for its Navi map returns an error.
        assertTrue(Native.naviMapJson(2).startsWith("ERR: "))

        // Tile 540's left edge is 540 / 1024 × 360 − 180 = 9.84375° east, which is about 1095801.2
        // m in web mercator and begins the BBOX.
        val url = Native.naviChartTileUrl(0, "sea", 10, 540, 328) // B's tile
        assertTrue(url, url.startsWith(tiles.template.substringBefore("{z}") + "wms?SERVICE=WMS") &&
            url.contains("&LAYERS=depth&") && url.contains("&BBOX=1095801.237,"))
        // Zoom 15 is above maxZoom 14 and zoom 7 is below minZoom 8, so neither yields a URL; tile
        // 0, 0 at zoom 10 lies far outside the bounds.
        assertEquals("", Native.naviChartTileUrl(0, "sea", 15, 540 * 32, 328 * 32))
        assertEquals("", Native.naviChartTileUrl(0, "sea", 7, 67, 41))
        assertEquals("", Native.naviChartTileUrl(0, "sea", 10, 0, 0))
        // An unknown chart id returns false.
        assertFalse(Native.naviChartSetVisible(0, "nope", false))
    }
}
