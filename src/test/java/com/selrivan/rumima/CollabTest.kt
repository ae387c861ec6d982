/*
 * Runs collaboration end to end against CollabHubStub on a local port. The app joins through its
 * Collab menu, while a plain OkHttp WebSocket client acts as a second peer: it sends hello,
 * presence, op and pen messages and reads what the app broadcasts. Tests wait on the main looper
 * for the app's state and advance its virtual clock to fire timers such as reconnects and the idle
 * pen release. Each test gets a new hub, and Collab is disconnected and reset afterwards, so no
 * session carries over.
 */
package com.selrivan.rumima

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.selrivan.rumima.stubs.CollabHubStub
import com.selrivan.rumima.stubs.DropboxStub
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CollabTest {
    private lateinit var hub: CollabHubStub
    /**
     * A getter, so it always refers to the current test's main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** A second client: a plain OkHttp WebSocket peer named Bob. */
    private inner class Peer(key: String) : WebSocketListener() {
        // Messages arrive on OkHttp's threads and are read on the test thread, hence a blocking
        // queue.
        val got = LinkedBlockingQueue<JSONObject>()
        val ws = OkHttpClient().newWebSocket(Request.Builder().url(hub.base + "/ws").build(), this)
        // hello goes out as soon as the peer is built, with client id bob, so creating a Peer
        // already joins the room.
        init { send("hello", JSONObject().put("key", key).put("client", "bob").put("name", "Bob")) }
        override fun onMessage(webSocket: WebSocket, text: String) { got.add(JSONObject(text)) }
        fun send(t: String, o: JSONObject = JSONObject()) = ws.send(o.put("t", t).toString())
        /** The next message of type [t] that holds [ok]. */
        fun next(t: String, ok: (JSONObject) -> Boolean = { true }): JSONObject {
            while (true) {
                // Messages that don't match are taken off the queue and lost. Each wait lasts up
                // to 10 seconds, then the test fails naming the expected type.
                val m = got.poll(10, TimeUnit.SECONDS) ?: error("no $t")
                if (m.optString("t") == t && ok(m)) return m
            }
        }
    }

    /**
     * hubBase is set before any activity is built, so the app connects to this test's hub.
     */
    @Before fun setUp() { hub = CollabHubStub().start(); Collab.hubBase = hub.base }

    /**
     * The default host is restored so later tests don't point at the closed hub.
     */
    @After fun tearDown() { Collab.disconnect(); hub.close(); Collab.hubBase = "https://${Collab.DEFAULT_HOST}" }

    private fun latest(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Clicks without idling; callers wait for the effect themselves.
     */
    private fun press(act: MainActivity, label: String) = allViews(act.panel).first { it is Button && it.text == label }.performClick()

    /**
     * Opens the Collab menu and returns its rows; the list dialog stays open as the latest dialog.
     */
    private fun menu(act: MainActivity): List<String> {
        press(act, "👥 Collab")
        val a = latest().listView.adapter
        return (0 until a.count).map { a.getItem(it) as String }
    }

    private fun pick(act: MainActivity, label: String) {
        // Matches by prefix, then clicks that row in the dialog the menu just opened.
        val i = menu(act).indexOfFirst { it.startsWith(label) }
        shadowOf(latest()).clickOnItem(i)
    }

    /** The app starts a session on a map titled Trip through its menu; the key it shows. */
    private fun session(): Pair<MainActivity, String> {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The title is set on the core's root before the session starts, so the room is named
        // Trip.
        Native.setTitle(Native.root(), "Trip")
        pick(act, "➕ New session")
        // Waits for both the key dialog and the joined message; the key is the dialog's text.
        awaitMain { shadowOf(latest()).title == "Session key" && act.infoView.text == "👥 Joined Trip" }
        return act to shadowOf(latest()).message.toString()
    }

    /** Lets late socket callbacks come, then a minute pass on the main looper (reconnect timers fire). */
    private fun settle() {
        // Real sleeps let late OkHttp callbacks land. Two 30-second idles move the looper clock a
        // minute, so reconnect timers would fire.
        repeat(2) { Thread.sleep(300); looper.idleFor(Duration.ofSeconds(30)) }
        Thread.sleep(300)
        looper.idle()
    }

    /**
     * Waits for the welcome and until the app lists at least one peer.
     */
    private fun joined(key: String) = Peer(key).also { it.next("welcome"); awaitMain { Collab.peers.isNotEmpty() } }

    @Test fun newSessionIsJoinedByKeyAndThePeerShowsInTheMenu() {
        val (act, key) = session()
        val bob = Peer(key)
        val welcome = bob.next("welcome")
        // The welcome carries the map as base64 JSON, so a joining peer gets the current title.
        val snap = JSONObject(String(Base64.getDecoder().decode(welcome.getString("snapshot_b64"))))
        assertEquals("Trip", snap.getJSONObject("root").getString("title"))
        // The app itself joined under the name guest.
        assertEquals("guest", welcome.getJSONArray("peers").getJSONObject(0).getString("name"))
        awaitMain { Collab.peers.isNotEmpty() }
        val rows = menu(act)
        // The row shows status, room title, member count including us, and who holds the pen.
        assertEquals("👥 online · Trip · 2 member(s) · ✎ nobody", rows[0])
        assertTrue(rows.toString(), "👁 Follow Bob" in rows)
    }

    @Test fun followingTakesThePeersViewAndAUserMoveStopsIt() {
        val (act, key) = session()
        val bob = joined(key)
        pick(act, "👁 Follow Bob")
        assertEquals("👁 Following Bob", act.infoView.text.toString())
        // The view array is cx, cy, zoom.
        bob.send("presence", JSONObject().put("client", "bob").put("name", "Bob").put("view", JSONArray(listOf(40, 300, 2))))
        awaitMain { act.mapView.cy == 300f }
        assertEquals(40f, act.mapView.cx)
        assertEquals(2f, act.mapView.zoom)

        val v = act.mapView
        val t = SystemClock.uptimeMillis()
        // The finger moves from y 300 to 200, 100 px, past the 8 dp threshold. At zoom 2, cy goes
        // 300 + 100 / 2 = 350, while cx stays 40.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 300f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100f, 200f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100f, 200f, 0))
        // The drag ends following, and the new view still reaches the peer as presence.
        assertNull(Collab.follow)
        assertEquals("👁 Stopped following — you moved the view", act.infoView.text.toString())
        val view = bob.next("presence").getJSONArray("view")
        assertEquals(listOf(40.0, 350.0, 2.0), (0 until 3).map { view.getDouble(it) })
    }

    @Test fun aPeersPictureLandsOnceAndItsSaveShows() {
        val (act, key) = session()
        val bob = joined(key)
        // Eleven bytes; the stored picture must match them exactly.
        val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)
        val body = JSONObject().put("uid", Native.nodeUid(Native.root())).put("nid", 99).put("name", "p.PNG")
            .put("data_b64", Base64.getEncoder().encodeToString(png))
        // The same picture op twice: the assertions below expect only one stored picture.
        repeat(2) { bob.send("op", JSONObject().put("path", "/node/image/data").put("body", body)) }
        // A /saved op from the peer only changes the info line.
        bob.send("op", JSONObject().put("path", "/saved").put("body", JSONObject()))
        awaitMain { act.infoView.text == "💾 A collaborator saved the shared map" }
        val paths = Native.imagePaths(Native.root()).split("\n")
        assertEquals(1, paths.size)
        assertTrue(paths[0].endsWith("_11.png"))
        assertTrue(png.contentEquals(File(paths[0]).readBytes()))
    }

    @Test fun aPeersPictureMarksTheMapAndAPlainSaveWritesItLocallyAndToDropbox() {
        val dbx = DropboxStub().start()
        Dropbox.baseOverride = dbx.base
        val app = RuntimeEnvironment.getApplication()
        Dropbox.setToken(app, dbx.token)
        File(app.filesDir, "config.json").writeText("""{"${MediaNet.SETTING}":true}""") // no Wi-Fi here
        val (act, key) = session()
        // Fills the file name and folder fields, ticks the sync box, and waits until the cloud
        // save is reported.
        fun save() {
            press(act, "💾 Save")
            val box = allViews(latest().window!!.decorView)
            box.filterIsInstance<EditText>().zip(listOf("Trip.rmmx", "Maps")) { e, v -> e.setText(v) }
            box.filterIsInstance<CheckBox>().single().isChecked = true
            latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            looper.idle()
            awaitMain { act.infoView.text == "☁ Saved → Dropbox Trip.rmmx" }
        }
        save()
        val bob = joined(key)
        // The peer takes the pen; the title check below shows a pen change does not mark the map
        // changed.
        bob.send("request_edit")
        awaitMain { Collab.editorName == "Bob" }
        Thread.sleep(100)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals("Trip", act.titleView.text.toString()) // a pen change alone
        val body = JSONObject().put("uid", Native.nodeUid(Native.root())).put("name", "p.png")
            .put("data_b64", Base64.getEncoder().encodeToString(byteArrayOf(-119, 80, 78, 71, 5)))
        bob.send("op", JSONObject().put("path", "/node/image/data").put("body", body))
        // A peer's picture marks the map changed. The looper is advanced inside each poll so
        // posted work runs.
        awaitMain { looper.idleFor(Duration.ofMillis(100)); act.titleView.text == "Trip •" }
        bob.send("release_edit")
        awaitMain { looper.idleFor(Duration.ofMillis(100)); Collab.editorName.isEmpty() } // the pen stays free
        save()
        val picture = Native.imagePaths(Native.root())
        val local = File(act.mimas, "Trip.rmmx").readText()
        // The saved file embeds the picture's data under its path in blobs.
        assertTrue(JSONObject(local).getJSONObject("blobs").has(picture))
        // The local file and the Dropbox copy are byte for byte the same.
        assertEquals(local, File(dbx.root, "Maps/Trip.rmmx").readText())
        // Collects the ops the peer received up to the save notice; the save must not have
        // broadcast a whole-map replace.
        val paths = generateSequence { bob.next("op").getString("path") }.takeWhile { it != Collab.SAVED_PATH }.toList()
        assertFalse(paths.toString(), Collab.MAP_REPLACE_PATH in paths)
        dbx.close()
        Dropbox.baseOverride = null
    }

    @Test fun aRoomJoinedByKeyIsSavedUnderItsOwnNameAndLeavesTheEarlierFileAlone() {
        val app = RuntimeEnvironment.getApplication()
        Native.newMap("1")
        Native.setTitle(Native.root(), "Heron Watch")
        // Builds the room's map separately and posts its snapshot to /session/new to get a key.
        val seed = File(app.cacheDir, "heron.rmmx").apply { Native.saveSnapshot(absolutePath) }
        val room = JSONObject().put("title", "Heron Watch").put("snapshot_b64", Base64.getEncoder().encodeToString(seed.readBytes()))
        val key = OkHttpClient().newCall(Request.Builder().url(hub.base + "/session/new").post(room.toString().toRequestBody()).build())
            .execute().use { JSONObject(it.body!!.string()).getString("key") }
        Native.newMap("2")
        Native.setTitle(Native.root(), "Tern Census")
        // A different local map is saved and made recent, so the app opens it on launch.
        val ours = File(LocalStore.dir(app), "tern-census.rmmx").apply { Native.save(absolutePath) }
        RecentMaps.add(app, ours.name, "local", ours.absolutePath)
        val before = ours.readText()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun join(k: String) {
            pick(act, "🔑 Join by key")
            (shadowOf(latest()).view as EditText).setText(k)
            latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        join("nope")
        awaitMain { Collab.lastError.isNotEmpty() }
        // A rejected key leaves the open file and title as they were.
        assertEquals("tern-census.rmmx Tern Census", "${act.currentFile} ${act.titleView.text}")
        join(key)
        awaitMain { act.infoView.text == "👥 Joined Heron Watch" }
        // Joining detaches the open file and marks the map changed, so saving proposes the room
        // title as the file name.
        assertEquals("null Heron Watch •", "${act.currentFile} ${act.titleView.text}")
        press(act, "💾 Save")
        assertEquals("Heron Watch.rmmx", allViews(latest().window!!.decorView).filterIsInstance<EditText>()[0].text.toString())
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        assertEquals("💾 Saved Heron Watch.rmmx", act.infoView.text.toString())
        assertEquals("Heron Watch", JSONObject(File(act.mimas, "Heron Watch.rmmx").readText()).getJSONObject("root").getString("title"))
        // The earlier local file is untouched.
        assertEquals(before, ours.readText())
    }

    @Test fun penRequestsAndReleasesShowWhoEdits() {
        val (act, key) = session()
        val bob = joined(key)
        bob.send("request_edit")
        awaitMain { Collab.editorName == "Bob" }
        assertTrue(menu(act)[0].endsWith("✎ Bob"))
        // We ask for the pen while the peer holds it; once the peer releases it, the pen passes to
        // us.
        Collab.requestEdit()
        bob.send("release_edit")
        awaitMain { Collab.holdsEdit() }
        assertTrue(menu(act)[0].endsWith("✎ you"))
        // Skips editor messages for the peer or with no holder, and checks that ours names guest.
        assertEquals("guest", bob.next("editor") { !it.isNull("client") && it.getString("client") != "bob" }.getString("name"))
    }

    @Test fun aNaviWaypointGoesToTheRoomOnceThePenIsFree() {
        val (act, key) = session()
        val bob = joined(key)
        bob.send("request_edit")
        awaitMain { Collab.editorName == "Bob" }
        act.selected = Native.root()
        press(act, "🧭 Navi")
        repeat(2) { shadowOf(latest()).clickOnItem(it) }   // Make waypoint, Type it
        allViews(latest().window!!.decorView).filterIsInstance<EditText>().zip(listOf("54.1", "10.2")) { e, v -> e.setText(v) }
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Thread.sleep(200)
        // While the peer holds the pen, the waypoint edit is not sent.
        assertFalse("op" in hub.calls)
        bob.send("release_edit")
        // Once the pen is free, the edit goes out as a whole-map replace op.
        awaitMain { looper.idleFor(Duration.ofMillis(100)); "op" in hub.calls }
        val body = bob.next("op") { it.getString("path") == Collab.MAP_REPLACE_PATH }.getJSONObject("body")
        val snap = body.getString("snapshot_b64")
        // The root's navi value is itself a JSON string inside the snapshot.
        val tag = JSONObject(JSONObject(String(Base64.getDecoder().decode(snap))).getJSONObject("root").getString("navi"))
        assertEquals("waypoint 54.1 true", "${tag["type"]} ${tag["lat"]} ${body["sync"]}")
        assertTrue(menu(act)[0].endsWith("✎ you"))
        // Nine idle seconds give the pen back; the editor message then has no client.
        looper.idleFor(Duration.ofSeconds(9))
        bob.next("editor") { it.isNull("client") }
        // A newly joined peer is welcomed with the snapshot the replace op carried.
        assertEquals(snap, Peer(key).next("welcome").getString("snapshot_b64"))
    }

    @Test fun afterLeaveOnlyWeAreCounted() {
        val (act, key) = session()
        joined(key)
        pick(act, "🚪 Leave")
        // After leaving, only this client counts, and no room is shown.
        assertEquals("👥 offline · no room · 1 member(s) · ✎ nobody", menu(act)[0])
    }

    @Test fun aBadKeyEndsInItsMessageWithoutRetrying() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pick(act, "🔑 Join by key")
        (shadowOf(latest()).view as EditText).setText("nope")
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val msg = "That collaboration key wasn't recognised."
        // A bad key ends offline with the hub's message rather than reconnecting.
        awaitMain { Collab.status == "offline" && Collab.lastError == msg }
        settle()
        // Even after a minute of looper time, only one hello reached the hub, so no retry
        // followed.
        assertEquals(1, hub.calls.count { it == "hello" })
        assertTrue(menu(act)[0].endsWith("\n⚠ $msg"))
    }

    @Test fun aReplacedSocketsCallbacksAreIgnored() {
        val (_, key) = session()
        Collab.join(key, "guest")   // the first socket is cancelled: its failure comes late
        awaitMain { Collab.status == "online" }
        settle()
        assertEquals("online", Collab.status)
        assertEquals("", Collab.lastError)
        // One hello per join: the late failure of the cancelled socket caused no reconnect.
        assertEquals(2, hub.calls.count { it == "hello" })
    }

    @Test fun reconnectsOnlyWhileWanted() {
        session()
        hub.close()
        // Closing the hub makes the app reconnect until lastError reports the failed connection.
        awaitMain { Collab.status == "reconnecting" }
        awaitMain { looper.idleFor(Duration.ofSeconds(1)); Collab.lastError.startsWith("Failed to connect") }
        Collab.disconnect()
        // After disconnect, a minute of timers brings no reconnect.
        settle()
        assertEquals("offline", Collab.status)
    }

    @Test fun anIdlePenIsGivenBackAfterEightSeconds() {
        val (_, key) = session()
        val bob = joined(key)
        Collab.requestEdit()
        awaitMain { Collab.holdsEdit() }
        looper.idleFor(Duration.ofSeconds(5))
        Thread.sleep(200)
        // Five seconds idle does not yet release the pen.
        assertFalse("release_edit" in hub.calls)
        looper.idleFor(Duration.ofSeconds(4))
        // Nine seconds in total releases it: the editor message has no client and an empty name.
        assertTrue(bob.next("editor") { it.isNull("client") }.getString("name").isEmpty())
        awaitMain { !Collab.holdsEdit() }
    }

    @Test fun coreTakesImageOpsOnlyForItsNodesAndSnapshotsKeepThem() {
        val root = Native.newMap("1")
        // The core rejects an image op for an unknown node and an op on an unknown path.
        assertFalse(Native.applyOp("/node/image", """{"nid":99,"path":"/a.png"}"""))
        assertFalse(Native.applyOp("/node/other", """{"nid":$root,"path":"/a.png"}"""))
        assertTrue(Native.applyOp("/node/image", """{"nid":$root,"path":"/a.png"}"""))
        // Two images on one node are both kept, in order.
        assertTrue(Native.applyOp("/node/image", """{"nid":$root,"path":"/b.png"}"""))
        val snap = File(RuntimeEnvironment.getApplication().cacheDir, "snap.rmmx").absolutePath
        assertEquals("", Native.saveSnapshot(snap))
        Native.newMap("2")
        assertEquals("", Native.imagePaths(Native.root()))
        assertEquals("", Native.loadSnapshot(snap))
        // A snapshot round trip restores both paths, although the new map in between had none.
        assertEquals("/a.png\n/b.png", Native.imagePaths(Native.root()))
    }
}
