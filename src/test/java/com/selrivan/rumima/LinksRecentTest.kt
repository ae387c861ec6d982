/*
 * Drives MainActivity under Robolectric to check map links, the recent-maps list, reopening at
 * launch, reloads after outside changes and linked-map mirroring. setUp starts a DropboxStub
 * server and points Dropbox.baseOverride at it, so every cloud call in a test goes to that server.
 * start builds the activity, and may first record a local file in RecentMaps so that the activity
 * opens it at launch. Native holds the one open map, so helpers such as localMap and title read or
 * replace it directly. tearDown closes the server and clears the override.
 */
package com.selrivan.rumima

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import com.selrivan.rumima.stubs.DropboxStub
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LinksRecentTest {
    /**
     * This is a getter, so it is read on each access and always returns the application of the
     * test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var stub: DropboxStub
    private lateinit var ctl: ActivityController<MainActivity>
    /**
     * This only works after start has assigned ctl, because reading a lateinit property before
     * that throws.
     */
    private val act get() = ctl.get()

    @Before fun setUp() {
        stub = DropboxStub().start()
        // This must follow start() on the server, because base is that server's address.
        Dropbox.baseOverride = stub.base
        // Native is configured with the app's files directory before any map is made or the
        // activity is built.
        Native.configInit(app.filesDir.absolutePath)
    }

    /**
     * The override is reset so that later tests do not send Dropbox calls to this closed server.
     */
    @After fun tearDown() { stub.close(); Dropbox.baseOverride = null }

    /**
     * This is the newest AlertDialog the app has shown, so the helpers assume the dialog they want
     * was opened last.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Tests destructure this result by position, so they depend on the order in which allViews
     * walks the dialog's views.
     */
    private inline fun <reified T> inDialog() = allViews(dialog().window!!.decorView).filterIsInstance<T>()

    /** A local map [name] with the root titled [title]; returns its file. */
    private fun localMap(name: String, title: String): File {
        // newMap replaces the map Native holds, so any map that was open is discarded; the node it
        // returns is the root that gets the title.
        Native.setTitle(Native.newMap("1"), title)
        // An empty string from save means success; name may include a subfolder, such as
        // sub/deep.rmmx, once that folder exists.
        return File(LocalStore.dir(app), name).also { assertEquals("", Native.save(it.absolutePath)) }
    }

    private fun start(recent: File? = null) {
        // Recording the file before the activity is built is what makes the activity open it at
        // launch; with null, nothing is recorded.
        recent?.let { RecentMaps.add(app, it.name, "local", it.absolutePath) }
        // setup() runs create, start and resume, and idle then drains the queued main-looper work
        // so the state after launch is settled.
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    private fun tapRow(row: Int) {
        // Rows are 32 dp tall, so the centre of row r is at 32 × density × (r + 0.5); at density
        // 1, row 0 is at y 16 and row 2 at y 80.
        val y = 32f * act.resources.displayMetrics.density * (row + 0.5f)
        val t = SystemClock.uptimeMillis()
        // A DOWN at one point and an UP 50 ms later at the same point reach the map view as a tap,
        // not a drag.
        act.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, y, 0))
        act.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20f, y, 0))
        idle()
    }

    @Test fun addedWebLinkIsListedOnTapAndOpensInTheBrowser() {
        start(localMap("a.rmmx", "A"))
        val add = allViews(act.window.decorView).filterIsInstance<Button>().first { it.text == "🔗 Link" }
        add.performClick(); idle()
        val (href, label) = inDialog<EditText>()
        href.setText("https://example.org/trail")
        label.setText("Trail")
        // The dialog must open with spinner position 2 selected, and the saved kind below is web,
        // so leaving that default is what yields a web link.
        assertEquals(2, inDialog<Spinner>().single().selectedItemPosition)
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // The link is at index 0 because the map had no links before this one was added.
        val links = JSONObject(Native.treeJson()).getJSONArray("links")
        assertEquals("web", links.getJSONObject(0).getString("kind"))

        // Tapping row 0 opens a dialog that shows the link as a button carrying its label.
        tapRow(0)
        inDialog<Button>().first { it.text == "Trail" }.performClick(); idle()
        // Robolectric records the started intent instead of launching it, so the test can check
        // that the web link sent ACTION_VIEW with its href.
        val sent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/trail", sent.action to sent.dataString)
    }

    @Test fun linkedMapsAreLookedForBesideTheMapThenFromTheRoot() {
        // cloudCandidates returns, in order, the cloud paths to try for href from the open map's
        // folder dir; an href under the third argument's prefix is treated as relative to that
        // prefix.
        fun c(href: String, dir: String) = JSONArray(Native.cloudCandidates(href, dir, "/data/mimas")).let { a ->
            (0 until a.length()).map { a.getString(it) } }
        // A relative href is tried beside the map first, then from the cloud root, then by its
        // bare file name in each of those places.
        assertEquals(listOf("/Maps/sub/b.rmmx", "/sub/b.rmmx", "/Maps/b.rmmx", "/b.rmmx"), c("sub/b.rmmx", "/Maps"))
        // The ../ climbs from /Maps to /x.rmmx, which comes first, and the bare name beside the
        // map comes second.
        assertEquals(listOf("/x.rmmx", "/Maps/x.rmmx"), c("../x.rmmx", "/Maps"))
        // An absolute cloud path outside the prefix yields itself as the only candidate.
        assertEquals(listOf("/Other/b.rmmx"), c("/Other/b.rmmx", "/Maps"))
        // The /data/mimas prefix is stripped, leaving t/b.rmmx, which then gives the same four
        // candidates as a relative href.
        assertEquals(listOf("/Maps/t/b.rmmx", "/t/b.rmmx", "/Maps/b.rmmx", "/b.rmmx"), c("/data/mimas/t/b.rmmx", "/Maps"))
        val root = Native.newMap("1")
        Native.addLink(root, "map", "b.rmmx", "", 0)
        Native.addLink(Native.addChild(root), "map", "b.rmmx", "", 0)
        Native.addLink(root, "web", "https://x", "", 0)
        // Map hrefs are gathered from the whole tree without duplicates: b.rmmx is on both the
        // root and a child but appears once, and the web link is left out.
        assertEquals("[\"b.rmmx\"]", Native.linkedMapRefs())
    }

    @Test fun verifyReportsAGoneLocalFileAndAGoneCloudMapAndDropsThem() {
        // Storing the server's token signs the app in, so the Recent check also looks up the cloud
        // entries.
        Dropbox.setToken(app, stub.token)
        val gone = localMap("gone.rmmx", "Gone")
        stub.put("/Maps/c.rmmx", "{}".toByteArray())
        stub.put("/Maps/d.rmmx", "{}".toByteArray())
        RecentMaps.add(app, "d.rmmx", "cloud", "/Maps/d.rmmx")
        RecentMaps.add(app, "c.rmmx", "cloud", "/Maps/c.rmmx")
        // With gone.rmmx recorded by start, Recent holds three rows: one local and two cloud.
        start(gone)
        // Both files vanish only after launch, so they still appear in Recent, and the check must
        // find that they are missing.
        gone.delete()
        stub.remove("/Maps/d.rmmx")
        allViews(act.window.decorView).filterIsInstance<Button>().first { it.text == "🕘 Recent" }.performClick(); idle()
        assertEquals(3, inDialog<ListView>().single().adapter.count)
        // The neutral button starts the check; its result dialog shows up later, which is why
        // awaitMain polls for that dialog's title.
        dialog().getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick()
        awaitMain { shadowOf(dialog()).title == "🕘 Recent maps checked" }
        val msg = shadowOf(dialog()).message.toString()
        // Local: 0 found and 1 gone (gone.rmmx); cloud: c found and d gone, and d is also named on
        // a warning line.
        assertTrue(msg, msg.startsWith("📁 0 found · 1 gone\n☁ 1 found · 1 gone") && msg.contains("⚠ d.rmmx"))
        // Confirming drops the gone entries from RecentMaps, leaving only c.rmmx.
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf("c.rmmx"), RecentMaps.list(app).map { it.name })
    }

    @Test fun aMapInASubfolderReopensFromRecentAndAtTheStart() {
        // The subfolder must exist before localMap can save a file into it.
        File(LocalStore.dir(app), "sub").mkdirs()
        localMap("sub/deep.rmmx", "Deep")
        // a.rmmx is saved after deep.rmmx and recorded as recent, so a.rmmx is the map that opens
        // at launch.
        start(localMap("a.rmmx", "A"))
        fun press(label: String) { allViews(act.window.decorView).filterIsInstance<Button>().first { it.text == label }.performClick(); idle() }
        fun pick(row: String) = inDialog<ListView>().single().let { l ->
            l.performItemClick(null, (0 until l.adapter.count).first { l.adapter.getItem(it).toString().contains(row) }, 0L); idle() }
        // Open lists folders with 📁 and maps with 🗺, so entering sub and then picking deep.rmmx
        // loads Deep; the load finishes later, so awaitMain waits for the title.
        press("📂 Open"); pick("📁 sub"); pick("🗺 deep.rmmx")
        awaitMain { title() == "Deep" }
        // Replacing Native's map shows that the next step really reloads Deep from Recent.
        Native.newMap("2")
        // The recent row names the file by its path inside the local store, sub/deep.rmmx.
        press("🕘 Recent"); pick("sub/deep.rmmx")
        assertEquals("Deep" to "sub/deep.rmmx", title() to act.currentFile)
        // A new activity built without recording anything reopens the latest map, which is now
        // Deep.
        start()
        assertEquals("Deep" to "sub/deep.rmmx", title() to act.currentFile)
    }

    @Test fun aFileChangedOnDiskReloadsWhenCleanAndAsksWhenDirty() {
        val f = localMap("a.rmmx", "Before")
        start(f)
        // While the activity is paused, the file is rewritten with the title After, and Native's
        // copy is then set back to Before, so only a reload on resume can show After.
        ctl.pause()
        Native.setTitle(Native.root(), "After"); Native.save(f.absolutePath)
        Native.setTitle(Native.root(), "Before")
        // Pushing the modification time 5 s later gives resume a time later than the one recorded
        // for the file.
        f.setLastModified(f.lastModified() + 5000)
        ctl.resume(); idle()
        // The map is clean, so the activity reloads it without asking.
        assertEquals("🔄 Auto-reloaded — the map changed on another device", act.infoView.text.toString())
        assertEquals("After", title())

        // With unsaved edits, resume asks instead, and the positive button discards the edits and
        // reloads.
        act.markDirty()
        ctl.pause()
        f.setLastModified(f.lastModified() + 5000)
        ctl.resume(); idle()
        assertEquals("🔄 a.rmmx changed on disk", shadowOf(dialog()).title)
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("🔄 Reloaded — discarded local edits", act.infoView.text.toString())
    }

    /** A map file's bytes: the root titled [title] with map links to [links]. */
    private fun cloudMap(title: String, vararg links: String) = JSONObject().put("rumima", 1).put("root", JSONObject()
        .put("uid", title).put("title", title).put("children", JSONArray()).put("links", JSONArray(links.map {
            JSONObject().put("kind", "map").put("href", it).put("label", it).put("line", 0) })))
        .toString().toByteArray()

    private fun openFromCloud(path: String) {
        // Entry takes the file name and the full path; calling the downloader starts the fetch,
        // and cloudPath equalling path marks that the map has opened.
        OpenCloudDownloader(act, Dropbox.Entry(path.substringAfterLast('/'), path), stub.token)()
        awaitMain { act.cloudPath == path }
    }

    @Test fun aCloudMapOpensWithItsLinkedMapsMirroredAndFetchesOneOnTap() {
        Dropbox.setToken(app, stub.token)
        // main links to b.rmmx, which the server holds, and to gone.rmmx, which it does not.
        stub.put("/Maps/main.rmmx", cloudMap("Main", "b.rmmx", "gone.rmmx"))
        stub.put("/Maps/b.rmmx", cloudMap("B"))
        start()
        openFromCloud("/Maps/main.rmmx")
        awaitMain { act.infoView.text.startsWith("⇄ Linked maps") }
        // Opening main mirrors its links: b is copied and gone is missing, which gives 1 mirrored
        // and 1 missing.
        assertEquals("⇄ Linked maps: 1 mirrored · 0 up to date · 1 missing · 0 failed", act.infoView.text.toString())
        // The mirror of b goes into the local store under its file name.
        assertEquals(File(LocalStore.dir(app), "b.rmmx"), act.mirroredLinkFile("b.rmmx"))

        // c.rmmx sits at the cloud root rather than beside main, so it is found through the second
        // candidate, /c.rmmx, which cloudCandidates lists after /Maps/c.rmmx.
        stub.put("/c.rmmx", cloudMap("C"))
        act.openLink(mapLink("c.rmmx"), true)
        awaitMain { act.infoView.text.toString() == "🗺 Opened c.rmmx" }
        assertEquals("C", title())
        assertEquals("/c.rmmx", act.cloudPath)
    }

    private fun title() = JSONObject(Native.treeJson()).getString("title")
    private fun mapLink(href: String) = JSONObject().put("kind", "map").put("href", href)

    @Test fun aLinkToAMapOnThisDeviceOnlyOpensIt() {
        // Mira.rmmx exists on the device but not on the server.
        localMap("Mira.rmmx", "Mira")
        start(localMap("a.rmmx", "A"))
        // While signed out, the link opens the local file without waiting for the network.
        act.openLink(mapLink("Mira.rmmx"), true); idle()
        assertEquals("Mira" to "Mira.rmmx", title() to act.currentFile)

        Dropbox.setToken(app, stub.token)
        // Once signed in, a link found in neither place reports that it is not in Dropbox.
        act.openLink(mapLink("gone.rmmx"), true)
        awaitMain { act.infoView.text.startsWith("🗺 gone.rmmx is not in Dropbox") }
        // Mira still opens from the device, with no cloud path, because the server does not hold
        // it.
        act.openLink(mapLink("Mira.rmmx"), true)
        awaitMain { act.infoView.text.toString() == "🗺 Opened Mira.rmmx" }
        assertEquals(null, act.cloudPath)
    }

    @Test fun twoCloudMapsOfOneNameKeepTheirOwnLocalCopies() {
        Dropbox.setToken(app, stub.token)
        // These are two maps with the same file name in different folders, each with its own
        // title.
        val atlas = cloudMap("Lyra A"); val other = cloudMap("Lyra O")
        stub.put("/Atlas/Lyra.rmmx", atlas); stub.put("/Other/Lyra.rmmx", other)
        stub.put("/Maps/main.rmmx", cloudMap("Main", "/Atlas/Lyra.rmmx", "/Other/Lyra.rmmx"))
        start()
        openFromCloud("/Maps/main.rmmx")
        // Both links are mirrored, and the count of 2 shows that each got its own local copy
        // rather than one overwriting the other.
        awaitMain { act.infoView.text.startsWith("⇄ Linked maps: 2 mirrored") }
        for ((path, title) in listOf("/Atlas/Lyra.rmmx" to "Lyra A", "/Other/Lyra.rmmx" to "Lyra O")) {
            act.openLink(mapLink(path), true); idle()
            assertEquals(title to path, title() to act.cloudPath)
            // Each map is saved back in turn; the byte comparison below fails if the two local
            // copies were mixed up.
            allViews(act.window.decorView).filterIsInstance<Button>().first { it.text == "💾 Save" }.performClick()
            dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            awaitMain { act.infoView.text.startsWith("☁ Saved → Dropbox") }
        }
        assertEquals(String(atlas) to String(other),
            File(stub.root, "Atlas/Lyra.rmmx").readText() to File(stub.root, "Other/Lyra.rmmx").readText())
        // The latest map was /Other/Lyra.rmmx, so it must come back as the local copy tied to that
        // cloud path.
        start() // the last map again, as the local copy of its cloud path
        assertEquals("Lyra O" to "/Other/Lyra.rmmx", title() to act.cloudPath)
    }

    @Test fun aNewerCloudCopyReloadsWhenCleanAndRaisesTheAlertWhenDirty() {
        Dropbox.setToken(app, stub.token)
        stub.put("/Maps/main.rmmx", cloudMap("Main"))
        start()
        openFromCloud("/Maps/main.rmmx")
        // The cloud copy changes while the activity is paused, and resume finds the newer copy and
        // reloads it because the map is clean.
        ctl.pause()
        stub.put("/Maps/main.rmmx", cloudMap("Main v2"))
        ctl.resume()
        awaitMain { act.infoView.text.toString() == "🔄 Reloaded — the map changed elsewhere" }
        assertEquals("Main v2", title())

        // Once the map is dirty, a newer cloud copy is not loaded: the title keeps Main v2 behind
        // a ⚠, and the info line asks the user to save.
        act.markDirty()
        ctl.pause()
        stub.put("/Maps/main.rmmx", cloudMap("Main v3"))
        ctl.resume()
        awaitMain { act.infoView.text.endsWith("save to decide") }
        assertTrue(act.titleView.text.startsWith("⚠ Main v2"))
    }

    @Test fun linkedMirrorsRunAtMostSixAtATime() {
        Dropbox.setToken(app, stub.token)
        start()
        // Each of the eight maps sits at the cloud root under its own name.
        val names = (1..8).map { "m$it.rmmx" }.onEach { stub.put("/$it", cloudMap(it)) }
        val run = MainActivity.LinkedMirrorRun(ArrayDeque(names))
        // One call starts as many fetches as the limit allows, 6 running and 2 queued; finished
        // fetches then take from the queue until all 8 are done.
        act.mirrorLinkedNext(run)
        assertEquals(6 to 2, run.running to run.queue.size)
        awaitMain { run.running == 0 && run.queue.isEmpty() }
        assertEquals(8, run.got)
    }
}
