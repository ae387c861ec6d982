/*
 * Robolectric tests that drive MainActivity's storage screens through their dialogs: connecting
 * Dropbox and choosing a map folder, the cloud and local browsers, password-protected maps, the
 * three ways out of a save conflict, saves queued while Dropbox is down, and pictures that travel
 * between devices as blobs. setUp starts a fresh DropboxStub and points Dropbox.baseOverride at it
 * before any activity is built. Every test then calls start(), whose default token is that stub's.
 * Helpers find buttons by the start of their label, wait for the next AlertDialog an action brings
 * up, and tap list rows or press dialog buttons. Map files are made through Native and compared
 * byte for byte with what lands in the stub's root folder.
 */
package com.selrivan.rumima

import android.app.AlertDialog
import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_NEUTRAL
import android.app.AlertDialog.BUTTON_POSITIVE
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import com.selrivan.rumima.stubs.DropboxStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class StorageScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * lateinit because setUp assigns it; the queued-sync test swaps in a second stub, and tearDown
     * then closes whichever one is current.
     */
    private lateinit var stub: DropboxStub

    @Before fun setUp() {
        WorkManagerImpl.setDelegate(null) // no background pass may sync the queue behind the test
        stub = DropboxStub().start()
        // Set before start() builds the activity, so its first Dropbox requests already go to this
        // stub's address.
        Dropbox.baseOverride = stub.base
    }

    @After fun tearDown() { stub.close(); Dropbox.baseOverride = null }

    /**
     * The default token is the stub's, so most tests open already connected; null skips setToken,
     * which the first test uses to begin at the ☁ Connect button. setup() takes the activity
     * through create, start and resume, so its window holds the views the helpers search.
     */
    private fun start(token: String? = stub.token): MainActivity {
        token?.let { Dropbox.setToken(app, it) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private inline fun <reified T : View> views(v: View): List<T> = allViews(v).filterIsInstance<T>()
    /**
     * Matches by prefix and takes the first hit in tree order, so "☁" finds the cloud button
     * whether it reads "☁", "☁ Connect" or "☁ ⇡1".
     */
    private fun button(act: MainActivity, label: String) = views<Button>(act.window.decorView).first { it.text.startsWith(label) }
    private fun latest(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
    private fun info(act: MainActivity) = act.infoView.text.toString()

    /** Runs [act] and waits for the next dialog it brings up. */
    private fun next(act: () -> Unit): AlertDialog {
        val old = latest()
        act()
        // Waits until a different instance is latest and showing; an action that re-shows the same
        // dialog object does not count.
        awaitMain { latest() !== old && latest()!!.isShowing }
        return latest()!!
    }

    private fun list(d: AlertDialog) = views<ListView>(d.window!!.decorView).single()
    /**
     * The rows' texts in adapter order, from each item's toString, which is what the list
     * assertions compare.
     */
    private fun rows(d: AlertDialog) = list(d).let { l -> (0 until l.adapter.count).map { l.adapter.getItem(it).toString() } }
    /**
     * Finds the row's position by its exact text, emoji included (for example "🗺 a.rmmx"), and
     * clicks it with no item view.
     */
    private fun tap(d: AlertDialog, row: String) = list(d).performItemClick(null, rows(d).indexOf(row), 0L)
    /**
     * idle() after the click lets the work it posted to the main looper run before the caller
     * asserts.
     */
    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }
    private fun type(d: AlertDialog, text: String) = views<EditText>(d.window!!.decorView).first().setText(text)

    /** A map file's bytes, made by the core; [password] encrypts it. */
    private fun mapBytes(title: String, password: String = ""): ByteArray {
        // Starts a new map in the core, so the bytes hold just this titled root and, when given,
        // the password.
        Native.setTitle(Native.newMap("1"), title)
        // An empty password skips setMapPassword, so the default gives a plain file.
        if (password.isNotEmpty()) Native.setMapPassword(password)
        val f = File(app.cacheDir, "made.rmmx")
        // The assertion requires save to return an empty string, so any other text it returns
        // fails the test and is shown.
        assertEquals("", Native.save(f.absolutePath))
        return f.readBytes()
    }

    /** Through the Save dialog: [name], in Dropbox's [folder] too when given. */
    private fun save(act: MainActivity, name: String, folder: String?) {
        button(act, "💾 Save").performClick()
        // Read straight after the click rather than through next(), so this relies on the Save
        // dialog being shown synchronously.
        val d = latest()!!
        // The first two EditTexts are taken as the file name and the Dropbox folder, in that
        // order.
        val (nameIn, folderIn) = views<EditText>(d.window!!.decorView)
        nameIn.setText(name)
        // The checkbox is ticked only when a folder is given, so a null folder saves on this
        // device only.
        views<CheckBox>(d.window!!.decorView).single().isChecked = folder != null
        folder?.let { folderIn.setText(it) }
        press(d, BUTTON_POSITIVE)
    }

    @Test fun setupCloudsConnectsPicksTheMapFolderBrowsesMakesAFolderAndRevokes() {
        // Put before start so /Maps exists in the stub and the Open browser later has a map to
        // list.
        stub.put("/Maps/a.rmmx", mapBytes("A"))
        val act = start(token = null)
        // Kept now so the same button can be checked as its label turns from "☁ Connect" to "☁"
        // after connecting and back after revoking.
        val cloud = button(act, "☁ Connect")
        button(act, "☰").performClick()
        val connect = next { button(act, "☁ Setup Clouds").performClick() }
        type(connect, stub.token)
        // Confirming the token leads straight to the folder picker rather than closing.
        val pick = next { press(connect, BUTTON_POSITIVE) }
        assertEquals("☁", cloud.text.toString())
        assertEquals(listOf("📁 Local", "📁 Maps"), rows(pick)) // pick mode lists folders only
        val maps = next { tap(pick, "📁 Maps") }
        assertEquals(listOf("📁 Local", "⬆ .."), rows(maps))
        // Positive keeps the folder the picker is showing, /Maps here, as the map folder.
        press(maps, BUTTON_POSITIVE)
        assertEquals("☁ Maps go to /Maps", info(act))

        val open = next { button(act, "📂 Open").performClick() }
        // Open starts in the chosen /Maps and, outside pick mode, lists map files too.
        assertEquals(listOf("📁 Local", "⬆ ..", "🗺 a.rmmx"), rows(open))
        val back = next { tap(open, "⬆ ..") }
        // Neutral in the root browser asks for a folder name; the new folder then shows up both in
        // the listing and as a directory in the stub's root.
        val ask = next { press(back, BUTTON_NEUTRAL) }
        type(ask, "Trips")
        val again = next { press(ask, BUTTON_POSITIVE) }
        assertEquals("☁ Created Trips", info(act))
        assertTrue(File(stub.root, "Trips").isDirectory)
        assertEquals(listOf("📁 Local", "📁 Maps", "📁 Trips"), rows(again))
        assertEquals("☁ Dropbox", rows(next { tap(again, "📁 Local") })[0])

        button(act, "💾 Save").performClick()
        // Only the name is set; the checkbox and folder are left as the dialog offers them, and
        // the file still lands in /Maps, the folder chosen above.
        views<EditText>(latest()!!.window!!.decorView)[0].setText("b.rmmx")
        press(latest()!!, BUTTON_POSITIVE)
        awaitMain { File(stub.root, "Maps/b.rmmx").isFile }

        // Neutral in Setup Clouds revokes the token, which the stub logs as an auth/token/revoke
        // call.
        press(next { button(act, "☁ Setup Clouds").performClick() }, BUTTON_NEUTRAL)
        awaitMain { info(act) == "Dropbox access revoked" }
        assertEquals("☁ Connect", cloud.text.toString())
        assertTrue(stub.calls.contains("auth/token/revoke"))
    }

    @Test fun aPasswordMapOpensFromTheLocalBrowserAfterItsPassword() {
        val act = start()
        // Retitles the selected node and sets a password on the open map, then saves it to this
        // device only.
        Native.setTitle(act.selected, "Strongbox")
        Native.setMapPassword("pw")
        save(act, "strongbox.rmmx", null)
        Native.newMap("2")
        button(act, "☰").performClick()
        tap(next { button(act, "📂 Open").performClick() }, "🗺 strongbox.rmmx")
        // The tap is not wrapped in next(), so this waits for the password dialog by its title.
        awaitMain { shadowOf(latest()).title == "🔒 Encrypted map" }
        type(latest()!!, "nope")
        // A wrong password brings up a new password dialog and reports the failure in the info
        // line.
        val again = next { press(latest()!!, BUTTON_POSITIVE) }
        assertEquals("🔒 wrong password or damaged file", info(act))
        type(again, "pw")
        press(again, BUTTON_POSITIVE)
        assertTrue(act.titleView.text.startsWith("Strongbox"))
        assertEquals("strongbox.rmmx" to null, act.currentFile to act.cloudPath)
        assertEquals("strongbox.rmmx", RecentMaps.list(act).first().name)
        Native.setTitle(act.selected, "Strongbox 2")
        act.markDirty()
        // Saving again after an edit, with no password given anew, must still write an encrypted
        // file.
        save(act, "strongbox.rmmx", null)
        assertTrue(Native.isEncrypted(File(act.mimas, "strongbox.rmmx").absolutePath))
    }

    @Test fun aWrongFolderAndAWrongTokenGiveTheirDialogs() {
        val act = start()
        act.selectStorage(MainActivity.StorageMode.CLOUD)
        // /gone does not exist in the stub, so opening the browser there has to report the folder
        // as moved.
        act.setCloudDir("/gone")
        button(act, "☰").performClick()
        val moved = next { button(act, "📂 Open").performClick() }
        assertEquals("☁ Folder moved or renamed", shadowOf(moved).title)
        // Confirming resets the cloud folder to the root, which cloudDir gives as "", and opens
        // the root listing.
        val root = next { press(moved, BUTTON_POSITIVE) }
        assertEquals("📁 Local", rows(root)[0])
        assertEquals("", act.cloudDir())

        // The stub rejects this token; the info line is expected to carry the 401 status, and ☁
        // opens the connect dialog instead of the browser.
        Dropbox.setToken(act, "wrong-token")
        val connect = next { button(act, "☁").performClick() }
        assertEquals("☁ Connect Dropbox", shadowOf(connect).title)
        assertTrue(info(act), info(act).contains("401"))
        press(connect, BUTTON_NEUTRAL)
        awaitMain { info(act) == "Dropbox access revoked" }
        assertEquals("☁ Connect", button(act, "☁").text.toString())
    }

    @Test fun opensPlainEncryptedAndMediaMapsFromDropbox() {
        val plain = mapBytes("Plain")
        // put returns the revision the stub gave the file, which the mirror ledger must record on
        // download.
        val plainRev = stub.put("/Maps/plain.rmmx", plain)
        stub.put("/Maps/secret.rmmx", mapBytes("Secret", password = "pw"))
        val png = byteArrayOf(-119, 80, 78, 71, 1, 2)
        val sha = MessageDigest.getInstance("SHA-1").digest(png).joinToString("") { "%02x".format(it) }
        // Blobs live under /.rumima/blobs/ in a folder named by the first two hex digits of their
        // SHA-1: a hash starting "ab" goes to /.rumima/blobs/ab/<hash>.png.
        stub.put("/.rumima/blobs/${sha.take(2)}/$sha.png", png)
        // Written as raw JSON that names the picture only by "<hash>.png", so opening it must
        // fetch the blob from Dropbox.
        stub.put("/Maps/pics.rmmx", """{"rumima":1,"root":{"uid":"p","title":"Pics","images":["$sha.png"]}}""".toByteArray())
        val act = start()
        fun browse() = next { button(act, "☁").performClick() }

        tap(next { tap(browse(), "📁 Maps") }, "🗺 plain.rmmx")
        awaitMain { act.titleView.text.contains("Plain") }
        // Opening from Dropbox leaves a byte-identical copy of the file in the local map folder
        // under the same name.
        assertArrayEquals(plain, File(act.mimas, "plain.rmmx").readBytes())
        assertEquals(plainRev, MirrorLedger.get(act, "/Maps/plain.rmmx")!!.rev)
        assertEquals("/Maps/plain.rmmx", act.cloudPath)

        val maps = browse() // it reopens in the folder of the open map
        assertEquals("☁ Dropbox /Maps", shadowOf(maps).title)
        tap(maps, "🗺 secret.rmmx")
        awaitMain { shadowOf(latest()).title == "🔒 Encrypted map" }
        val ask = latest()!!
        type(ask, "nope")
        val again = next { press(ask, BUTTON_POSITIVE) }
        assertEquals("🔒 wrong password or damaged file", info(act))
        type(again, "pw")
        press(again, BUTTON_POSITIVE)
        assertTrue(act.titleView.text.contains("Secret"))
        Native.setTitle(act.selected, "Secret 2")
        act.markDirty()
        // Saving with folder Maps uploads over secret.rmmx; the upload must stay encrypted and
        // open with the same password, carrying the edit made here.
        save(act, "secret.rmmx", "Maps")
        awaitMain { info(act).startsWith("☁ Saved → Dropbox") }
        val up = File(stub.root, "Maps/secret.rmmx")
        assertTrue(Native.isEncrypted(up.absolutePath))
        assertEquals("", Native.loadWithPassword(up.absolutePath, "pw"))
        assertTrue(Native.treeJson().contains("Secret 2"))

        tap(browse(), "🗺 pics.rmmx")
        awaitMain { info(act).startsWith("🖼 1 image(s) fetched") }
        assertTrue(Native.blobHave(sha, "png"))
    }

    /**
     * Differs from the picture of the previous test, so its hash and blob path differ too.
     */
    private val pic = byteArrayOf(-119, 80, 78, 71, 4, 2)
    private val picSha = MessageDigest.getInstance("SHA-1").digest(pic).joinToString("") { "%02x".format(it) }

    /** Device A gives its root the picture [pic] through the session's picture op and saves the map to
     *  Dropbox; then the app starts as device B (A's pictures and blobs gone, its own map folder) and
     *  taps the map in Dropbox. */
    private fun pictureToDeviceB(name: String, password: String = ""): MainActivity {
        File(app.filesDir, "config.json").writeText("""{"${MediaNet.SETTING}":true}""") // no Wi-Fi here
        val a = start()
        // The picture goes in as a file that the /node/image op attaches to the selected root by
        // path.
        val f = File(app.filesDir, "collab_pics/ab12_6.png").apply { parentFile!!.mkdirs(); writeBytes(pic) }
        assertTrue(Native.applyOp("/node/image", JSONObject().put("nid", a.selected).put("path", f.path).toString()))
        // Set after the picture is attached and before the save, so the map and its picture are
        // uploaded together.
        if (password.isNotEmpty()) Native.setMapPassword(password)
        save(a, name, "Maps")
        awaitMain { info(a).startsWith("☁ Saved") }
        // Deleting A's picture files and blobs and moving the local store to deviceB means B can
        // only get the picture from Dropbox.
        File(app.filesDir, "collab_pics").deleteRecursively()
        File(app.filesDir, "blobs").deleteRecursively()
        LocalStore.setPath(app, File(app.filesDir, "deviceB").path)
        val b = start()
        // B's first browser already lists the map, so it opens in /Maps, the folder A saved to.
        tap(next { button(b, "☁").performClick() }, "🗺 $name")
        return b
    }

    @Test fun aPictureSavedOnOneDeviceIsFetchedOnAnother() {
        val b = pictureToDeviceB("pic.rmmx")
        awaitMain { info(b).startsWith("🖼 1 image(s) fetched") }
        assertArrayEquals(pic, File(Native.blobDest(picSha, "png")).readBytes())
    }

    @Test fun aPasswordMapsPictureGoesUpWithItAndIsFetchedWithThePassword() {
        val b = pictureToDeviceB("lock.rmmx", "pw")
        // Checked before B enters the password: the blob went up with the encrypted map under the
        // same hash path as for a plain one.
        assertArrayEquals(pic, File(stub.root, ".rumima/blobs/${picSha.take(2)}/$picSha.png").readBytes())
        awaitMain { shadowOf(latest()).title == "🔒 Encrypted map" }
        type(latest()!!, "pw")
        press(latest()!!, BUTTON_POSITIVE)
        awaitMain { info(b).startsWith("🖼 1 image(s) fetched") }
        assertTrue(Native.blobHave(picSha, "png"))
    }

    @Test fun savesLocallyOpensItFromTheLocalBrowserThenSavesToDropbox() {
        val act = start()
        Native.setTitle(act.selected, "Trip")
        act.markDirty()
        save(act, "Trip", null)
        // A local save clears the unsaved marker "•" at the end of the title.
        assertEquals("💾 Saved Trip.rmmx", info(act))
        assertFalse(act.titleView.text.endsWith("•"))

        Native.newMap("2")
        button(act, "☰").performClick()
        val local = next { button(act, "📂 Open").performClick() }
        // The local browser's first row leads to Dropbox, followed by the maps saved on this
        // device.
        assertEquals(listOf("☁ Dropbox", "🗺 Trip.rmmx"), rows(local))
        tap(local, "🗺 Trip.rmmx")
        idle()
        assertTrue(act.titleView.text.contains("Trip"))

        button(act, "💾 Save").performClick()
        val d = latest()!!
        // The TextView starting "☁ " that is not the checkbox is the live preview of where the
        // file will go in Dropbox.
        val (cloudInfo) = views<TextView>(d.window!!.decorView).filter { it !is CheckBox && it.text.startsWith("☁ ") }
        assertEquals("☁ this device only", cloudInfo.text.toString())
        views<CheckBox>(d.window!!.decorView).single().isChecked = true
        views<EditText>(d.window!!.decorView)[1].setText("Maps/")
        // The preview adds the leading slash, drops the trailing one and takes the name from the
        // open file: "Maps/" with Trip.rmmx gives "☁ /Maps/Trip.rmmx".
        assertEquals("☁ /Maps/Trip.rmmx", cloudInfo.text.toString())
        press(d, BUTTON_POSITIVE)
        awaitMain { info(act) == "☁ Saved → Dropbox Trip.rmmx" }
        val mine = File(act.mimas, "Trip.rmmx")
        assertArrayEquals(mine.readBytes(), File(stub.root, "Maps/Trip.rmmx").readBytes())
        // The ledger records the local file's modification time next to the cloud path, and a
        // cloud save makes its folder the current cloud folder.
        assertEquals(mine.lastModified(), MirrorLedger.get(act, "/Maps/Trip.rmmx")!!.localMtime)
        assertEquals("/Maps", act.cloudDir())
    }

    /** A map saved to Dropbox, changed there behind the app and edited here, then saved again. */
    private fun conflict(act: MainActivity, name: String): AlertDialog {
        // selectRoot makes the new root the selected node; the map is then a root titled Trip with
        // one child, Shared.
        val root = Native.newMap("1")
        act.selectRoot()
        Native.setTitle(root, "Trip")
        Native.setTitle(Native.addChild(root), "Shared")
        // The first save uploads the map, so the app knows the revision now in Dropbox.
        save(act, name, "Maps")
        awaitMain { info(act).startsWith("☁ Saved") }
        // Their copy is made from the saved file, with the root retitled "Trip (theirs)" and a
        // child "Theirs only" added, then put to the stub behind the app's back, giving a new
        // revision.
        val theirs = JSONObject(File(act.mimas, name).readText())
        theirs.getJSONObject("root").put("title", "Trip (theirs)").getJSONArray("children")
            .put(JSONObject().put("uid", "t1").put("title", "Theirs only"))
        stub.put("/Maps/$name", theirs.toString().toByteArray())
        // Ours gets "Ours only" instead, so the second save meets a newer cloud copy and must
        // bring up the conflict dialog this returns.
        Native.setTitle(Native.addChild(root), "Ours only")
        act.markDirty()
        return next { save(act, name, "Maps") }
    }

    private fun cloudText(path: String) = File(stub.root, path).readText()
    private fun toast(prefix: String) = awaitMain { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    @Test fun eachConflictWayGivesItsResult() {
        val act = start()
        // Positive overwrites: Dropbox gets ours, and their version is kept as a local file whose
        // path follows ":\n" in the info line.
        press(conflict(act, "o.rmmx"), BUTTON_POSITIVE)
        awaitMain { info(act).startsWith("☁ Overwrote the cloud copy") }
        val kept = File(info(act).substringAfter(":\n"))
        assertEquals(File(act.mimas, "o.rmmx").parent, kept.parent)
        assertTrue(kept.readText().contains("Theirs only"))
        assertTrue(cloudText("Maps/o.rmmx").contains("Ours only") && !cloudText("Maps/o.rmmx").contains("Theirs only"))
        // Each way out of the conflict leaves nothing queued for a later sync.
        assertEquals(0, PendingSync.count(act))

        // Neutral keeps both in Dropbox: theirs stays as k.rmmx, the shorter name, and ours goes
        // up under a longer one, so sorted by name length only the second holds "Ours only".
        press(conflict(act, "k.rmmx"), BUTTON_NEUTRAL)
        toast("Your version is in Dropbox as:")
        val both = File(stub.root, "Maps").listFiles()!!.filter { it.name.startsWith("k") }
        assertEquals(2, both.size)
        assertEquals(listOf(false, true), both.sortedBy { it.name.length }.map { it.readText().contains("Ours only") })
        assertEquals(0, PendingSync.count(act))

        // Negative merges: the root title differs on both sides and stays ours ("Trip"), and
        // "Theirs only" is added after our children, hence 1 node added and 1 conflict; their copy
        // is also kept locally as cloud__m.rmmx.
        press(conflict(act, "m.rmmx"), BUTTON_NEGATIVE)
        toast("Merged both versions")
        assertEquals("Merged both versions:\n1 node(s) added from theirs, 1 conflict(s) kept as ours",
            ShadowToast.getTextOfLatestToast())
        val merged = JSONObject(cloudText("Maps/m.rmmx")).getJSONObject("root")
        assertEquals("Trip", merged.getString("title"))
        assertEquals(listOf("Shared", "Ours only", "Theirs only"),
            merged.getJSONArray("children").let { c -> (0 until c.length()).map { c.getJSONObject(it).getString("title") } })
        assertTrue(File(act.mimas, "cloud__m.rmmx").readText().contains("Trip (theirs)"))
        assertEquals(0, PendingSync.count(act))
    }

    @Test fun failedMergeAndOverwritesThatCannotKeepTheirsLeaveTheCloudAlone() {
        val act = start()
        val merge = conflict(act, "m.rmmx")
        // Their copy is replaced by bytes that are not a map after the dialog is up, so the merge
        // fails and the save stays queued for /Maps/m.rmmx.
        stub.put("/Maps/m.rmmx", "not a map".toByteArray())
        press(merge, BUTTON_NEGATIVE)
        awaitMain { info(act) == "🔀 Merge failed: their copy is not a map file" }
        assertEquals("/Maps/m.rmmx", PendingSync.all(act).single().cloudPath)

        val over = conflict(act, "o.rmmx")
        // With their copy gone the download fails, so the overwrite is cancelled and nothing is
        // written to /Maps/o.rmmx.
        stub.remove("/Maps/o.rmmx")
        press(over, BUTTON_POSITIVE)
        awaitMain { info(act).startsWith("⚠ Overwrite CANCELLED — could not download their version") }
        assertFalse(File(stub.root, "Maps/o.rmmx").exists())

        val theirs = File(app.cacheDir, "theirs.rmmx").apply { writeText("{}") }
        // Called directly with a local path whose folder does not exist, so their downloaded
        // version cannot be saved; the two lambdas throw, failing the test if the handler calls
        // either, and the downloaded file must be deleted.
        OverwriteKeepTheirsMetaHandler(act, theirs, stub.token, "/no/such/folder/x.rmmx", "/x.rmmx",
            { throw AssertionError(it) }, { throw AssertionError() })(Dropbox.Meta("r", 0, 0))
        assertTrue(info(act).startsWith("⚠ Overwrite CANCELLED — their version downloaded but could not be saved"))
        assertFalse(theirs.exists())
    }

    @Test fun aSaveWhileDropboxIsDownIsQueuedAndTheBatchSyncUploadsIt() {
        val act = start()
        Native.setTitle(act.selected, "Queued")
        // With the stub closed the upload fails and the save is queued.
        stub.close()
        save(act, "q.rmmx", "Maps")
        awaitMain { info(act).endsWith("queued, will retry") }
        val cloud = button(act, "☁")
        // The cloud button shows the pending count: ⇡1 for one queued map.
        assertEquals("☁ ⇡1", cloud.text.toString())

        stub = DropboxStub().start()
        // The new stub listens on a new port, so baseOverride has to follow it.
        Dropbox.baseOverride = stub.base
        // Tapping ☁ with a queued map runs the batch sync first, which creates /Maps in the empty
        // stub, then opens the browser; the count on the button is gone afterwards.
        val browser = next { cloud.performClick() }
        assertEquals("☁ Cloud.Batch.Sync done — 1 map(s) synced ✓", info(act))
        assertEquals(listOf("📁 Local", "📁 Maps"), rows(browser))
        assertArrayEquals(File(act.mimas, "q.rmmx").readBytes(), File(stub.root, "Maps/q.rmmx").readBytes())
        assertEquals("☁", cloud.text.toString())
    }
}
