/*
 * Robolectric tests that run the Dropbox client, the chunked uploader, the sync ledgers, the
 * WorkManager worker and index sync against a local DropboxStub server. setUp runs before every
 * test: it fakes a connected Wi-Fi network, starts a fresh stub and points Dropbox.baseOverride at
 * it, then initialises Native's config and blob root under the app's files dir. tearDown closes
 * the stub and clears the override so no later test talks to a closed server. Callback-style calls
 * are wrapped in result, whose lambda receives the callback that hands back the value the test
 * asserts on.
 */
package com.selrivan.rumima

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.widget.Button
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.selrivan.rumima.stubs.DropboxStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DropboxSyncTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A fresh stub per test, so its stored files and its calls log start empty in each test.
     */
    private lateinit var stub: DropboxStub
    /**
     * The token the stub accepts; tests that pass "wrong" instead get a 401.
     */
    private val tok get() = stub.token

    @Before fun setUp() {
        // Sets both the legacy NetworkInfo and the NetworkCapabilities of the active network, so
        // code that checks connectivity through either API sees a Wi-Fi link with internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        stub = DropboxStub().start()
        // Must be set before any Dropbox call so that every request goes to the stub rather than
        // the real service.
        Dropbox.baseOverride = stub.base
        Native.configInit(app.filesDir.absolutePath)
        Native.setBlobRoot(File(app.filesDir, "blobs").absolutePath)
    }

    @After fun tearDown() { stub.close(); Dropbox.baseOverride = null }

    /**
     * Reusing a name overwrites the same cache file, so file("m", "v2") replaces the content that
     * was uploaded as v1.
     */
    private fun file(name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }
    /**
     * With no rev and no force, the upload creates the file; the conflict test shows that this
     * mode reports a Conflict when the path already exists.
     */
    private fun upload(path: String, f: File, rev: String? = null, force: Boolean = false) =
        Dropbox.uploadBlocking(tok, path, f, rev, force)
    /**
     * Error callback that turns any reported error message into a test failure.
     */
    private val fail: (String) -> Unit = { throw AssertionError(it) }

    /** A map file whose one node shows [img]. */
    private fun mapWithImage(name: String, img: File) = File(app.filesDir, name).apply {
        writeText("""{"rumima":1,"root":{"uid":"u$name","title":"$name","images":["${img.absolutePath}"],"children":[]}}""")
    }

    /**
     * The listing keeps only folders and .rmmx files (notes.txt is dropped) and puts the folder
     * sub before a.rmmx, while listRmmx walks subfolders. download, getRev and meta must all
     * report the same revision.
     */
    @Test fun browsesCreatesDownloadsAndReadsRevs() {
        result<Unit> { done -> Dropbox.createFolder(tok, "/Maps", { done(Unit) }, fail) }
        upload("/Maps/a.rmmx", file("a", "A"))
        upload("/Maps/sub/b.rmmx", file("b", "B"))
        upload("/Maps/notes.txt", file("n", "N"))
        val nodes = result<List<Dropbox.Node>> { Dropbox.listDir(tok, "/Maps", it, fail) }
        assertEquals(listOf("sub" to true, "a.rmmx" to false), nodes.map { it.name to it.isFolder })
        val maps = result<List<Dropbox.Entry>> { Dropbox.listRmmx(tok, it, fail) }
        assertEquals(listOf("/Maps/a.rmmx", "/Maps/sub/b.rmmx"), maps.map { it.path })
        val dest = File(app.cacheDir, "dl.rmmx")
        val meta = result<Dropbox.Meta> { Dropbox.download(tok, "/Maps/a.rmmx", dest, it, fail) }
        assertEquals("A", dest.readText())
        assertTrue(meta.serverModified > 0)
        assertEquals(meta.rev, result<String> { Dropbox.getRev(tok, "/Maps/a.rmmx", it, fail) })
        assertEquals(meta, result<Dropbox.Meta> { Dropbox.meta(tok, "/Maps/a.rmmx", it, fail) })
        // A missing path is not an error for meta: it succeeds with an empty rev.
        assertEquals("", result<Dropbox.Meta> { Dropbox.meta(tok, "/gone.rmmx", it, fail) }.rev)
    }

    /**
     * v2 succeeds against v1's rev. v3, sent against that now stale rev, is a Conflict that
     * carries the server's current rev (v2's). v4, sent with no rev onto an existing file, is also
     * a Conflict. force = true overwrites despite the stale rev, and the returned content hash
     * equals the local hash.
     */
    @Test fun uploadAddsUpdatesAgainstARevAndReportsConflicts() {
        val v1 = upload("/m.rmmx", file("m", "v1")) as Dropbox.Upload.Ok
        val v2 = upload("/m.rmmx", file("m", "v2"), v1.meta.rev) as Dropbox.Upload.Ok
        val stale = upload("/m.rmmx", file("m", "v3"), v1.meta.rev) as Dropbox.Upload.Conflict
        assertEquals(v2.meta.rev, stale.server.rev)
        assertTrue(upload("/m.rmmx", file("m", "v4")) is Dropbox.Upload.Conflict)
        val forced = upload("/m.rmmx", file("m", "v5"), v1.meta.rev, force = true) as Dropbox.Upload.Ok
        assertEquals("v5", File(stub.root, "m.rmmx").readText())
        assertEquals(DropboxContentHash.of(file("m", "v5")), forced.meta.contentHash)
    }

    /**
     * HTTP failures come back as error strings with the status code. An upload with a rev to a
     * missing path must throw a plain error, not one that mentions a conflict.
     */
    @Test fun wrongTokenAndMissingFolderAreErrorsNotConflicts() {
        val auth = result<String> { Dropbox.listDir("wrong", "", { throw AssertionError() }, it) }
        assertTrue(auth, auth.contains("401"))
        val path = result<String> { Dropbox.listDir(tok, "/nope", { throw AssertionError() }, it) }
        assertTrue(path, path.contains("409") && path.contains("not_found"))
        val e = assertThrows(RuntimeException::class.java) { upload("/nope", file("x", "x"), "0123456789") }
        assertFalse(e.message!!.contains("conflict"))
    }

    @Test fun bigFileResumesItsSavedSessionAndTakesTheServersOffset() {
        // 9 MiB + 77 bytes, so the file needs more than two 8 MiB-offset steps and ends in a short
        // final chunk.
        val big = File(app.cacheDir, "big.bin").apply { writeBytes(Random(1).nextBytes(9 * 1024 * 1024 + 77)) }
        val sessions = PrefsUploadSessions(app)
        var requests = 0
        val cut = object : Dropbox.NetGate {
            // Counts every network check and aborts on the third. The test then expects an 8 MiB
            // offset to have been saved before the abort.
            override fun network(): Network? = if (++requests == 3) throw UploadPaused("cut") else null
        }
        assertThrows(UploadPaused::class.java) {
            Dropbox.uploadBlocking(tok, "/big.bin", big, gate = cut, sessions = sessions)
        }
        val saved = sessions.get("/big.bin")!!
        assertEquals(8L * 1024 * 1024, saved.offset)
        // Rewinds the saved offset to 4 MiB, behind what the server holds. The resume must still
        // produce identical bytes and must not start a second session.
        sessions.put("/big.bin", saved.copy(offset = 4L * 1024 * 1024))
        val done = Dropbox.uploadBlocking(tok, "/big.bin", big, sessions = sessions) as Dropbox.Upload.Ok
        assertEquals(1, stub.calls.count { it.endsWith("upload_session/start") })
        assertArrayEquals(big.readBytes(), File(stub.root, "big.bin").readBytes())
        assertEquals(DropboxContentHash.of(big), done.meta.contentHash)
        // A finished upload deletes its saved session.
        assertNull(sessions.get("/big.bin"))
    }

    @Test fun sessionRecoveryIsBoundedAndOnlyAMatchingSessionResumes() {
        val f = File(app.cacheDir, "f.bin").apply { writeBytes(ByteArray(10)) }
        val store = PrefsUploadSessions(app)
        val log = ArrayList<String>()
        // Fake transport that logs each call. start names sessions s0, s1, … by counting earlier
        // starts. Each append runs onAppend, which lets a test inject a failure.
        fun transport(onAppend: () -> Unit) = object : ChunkTransport<String> {
            override fun start(data: ByteArray, len: Int) = "s${log.count { it == "start" }}".also { log.add("start") }
            override fun append(sessionId: String, offset: Long, data: ByteArray, len: Int) { log.add("append@$offset"); onAppend() }
            override fun finish(sessionId: String, offset: Long) = "done@$offset"
        }
        val e = assertThrows(IOException::class.java) {
            // The third argument sets the chunk size: with 4 bytes a 10-byte file goes start
            // (0..4), append@4, append@8, then finish at 10. Here every append claims offset 0,
            // which must end in an "out of step" IOException and a cleared saved session.
            ChunkedUploader(transport { throw IncorrectOffset(0) }, store, 4).upload(f, "k")
        }
        assertTrue(e.message!!.contains("out of step"))
        assertNull(store.get("k"))
        log.clear()
        // When the session keeps vanishing, recovery gives up after three starts instead of
        // looping.
        assertThrows(IOException::class.java) { ChunkedUploader(transport { throw SessionGone("gone") }, store, 4).upload(f, "k") }
        assertEquals(3, log.count { it == "start" })

        log.clear()
        // A saved session at offset 8 whose recorded file time matches f resumes with only the
        // last append, then finishes at 10.
        store.put("k", UploadSessionState("old", 8, 10, f.lastModified(), System.currentTimeMillis()))
        assertEquals("done@10", ChunkedUploader(transport {}, store, 4).upload(f, "k"))
        assertEquals(listOf("append@8"), log)
        log.clear()
        // A recorded file time 5000 ms off makes the saved session unusable, so the upload
        // restarts from scratch.
        store.put("k", UploadSessionState("old", 8, 10, f.lastModified() - 5000, System.currentTimeMillis()))
        ChunkedUploader(transport {}, store, 4).upload(f, "k")
        assertEquals(listOf("start", "append@4", "append@8"), log)
    }

    @Test fun mirrorLedgerMovesOldEntriesOnceThenRecordsAndForgets() {
        // Resets the private static migrated flag through reflection, so this test sees the
        // one-time migration from the old prefs run.
        MirrorLedger::class.java.getDeclaredField("migrated").apply { isAccessible = true }.setBoolean(null, false)
        val old = app.getSharedPreferences("rumima_mirror", 0)
        // Tab-separated old rows. Only the first has a path and all five fields; the empty-path
        // row and the two-field row must be dropped.
        old.edit().putString("mirrors", "/a.rmmx\t10\t20\trevA\t/l/a.rmmx\n\tbad\t1\t2\n/b.rmmx\t1").commit()
        assertEquals(listOf(MirrorLedger.Entry("/a.rmmx", 10, 20, "revA", "/l/a.rmmx")), MirrorLedger.all(app))
        MirrorLedger.record(app, "/c.rmmx", 5, 6, "revC", "/l/c.rmmx")
        assertEquals("/c.rmmx", MirrorLedger.cloudPathOf(app, "/l/c.rmmx"))
        MirrorLedger.forget(app, "/a.rmmx")
        // Old data written after migration is ignored, so only /c remains once /a is forgotten.
        old.edit().putString("mirrors", "/z.rmmx\t1\t2\trevZ").commit()
        assertEquals(listOf("/c.rmmx"), MirrorLedger.all(app).map { it.cloudPath })
    }

    @Test fun pendingQueueKeepsOneEntryPerCloudPath() {
        PendingSync.add(app, "/l/a.rmmx", "/a.rmmx")
        // Records one failed attempt with an error text that contains a tab and a newline.
        PendingSync.noteFailure(app, "/a.rmmx", "net\tdown\nagain")
        PendingSync.add(app, "/l/a2.rmmx", "/a.rmmx")
        val e = PendingSync.all(app).single()
        // The second add for the same cloud path replaces the local path but keeps the attempt
        // count, and the stored error has its tab and newline turned into spaces.
        assertEquals("/l/a2.rmmx" to 1, e.localAbs to e.attempts)
        assertEquals("net down again", e.lastError)
        PendingSync.remove(app, "/a.rmmx")
        assertEquals(0, PendingSync.count(app))
    }

    private fun runWorker(): WorkInfo {
        val tasks = Executors.newSingleThreadExecutor()
        // Single-thread executors for both work and internal tasks, installed as the
        // WorkManagerImpl delegate so that WorkManager.getInstance returns this instance.
        val conf = Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).setTaskExecutor(tasks).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, conf, WorkManagerTaskExecutor(tasks), true))
        val req = OneTimeWorkRequestBuilder<CloudSyncWorker>().build()
        WorkManager.getInstance(app).enqueue(req)
        var info: WorkInfo? = null
        awaitMain {
            info = WorkManager.getInstance(app).getWorkInfoById(req.id).get()
            // && binds tighter than ||: stop once the work has finished, or once it has run and
            // gone back to ENQUEUED, which is how a retry shows.
            info!!.state.isFinished || info!!.runAttemptCount > 0 && info!!.state == WorkInfo.State.ENQUEUED
        }
        return info!!
    }

    @Test fun workerUploadsQueuedMapsWithBlobsAndKeepsConflictsQueued() {
        Dropbox.setToken(app, tok)
        val img = File(app.filesDir, "p.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val a = mapWithImage("a.rmmx", img)
        val b = mapWithImage("b.rmmx", img)
        // Cloud content for /b with no ledger entry, so uploading b must be refused as a change on
        // the cloud side.
        stub.put("/b.rmmx", "theirs".toByteArray())
        PendingSync.add(app, a.absolutePath, "/a.rmmx")
        PendingSync.add(app, b.absolutePath, "/b.rmmx")
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        assertEquals(a.readText(), File(stub.root, "a.rmmx").readText())
        // The map's image blob is uploaded to the cloud path named in its manifest.
        val blob = BlobSync.parseManifest(Native.manifestOf(a.absolutePath)).single()
        assertArrayEquals(img.readBytes(), File(stub.root, blob.cloudPath).readBytes())
        val left = PendingSync.all(app).single()
        assertEquals("/b.rmmx", left.cloudPath)
        assertTrue(left.lastError.contains("cloud changed"))
        // The ledger's cloudModified is in milliseconds and is compared with the stub file's time
        // in whole seconds.
        assertEquals(File(stub.root, "a.rmmx").lastModified() / 1000, MirrorLedger.get(app, "/a.rmmx")!!.cloudModified / 1000)

        // With the server gone, the worker must end in ENQUEUED (retry), not failure.
        stub.close()
        PendingSync.remove(app, "/b.rmmx")
        PendingSync.add(app, a.absolutePath, "/a.rmmx")
        assertEquals(WorkInfo.State.ENQUEUED, runWorker().state)
    }

    /** In a new process, connected: the map q.rmmx, saved and queued while Dropbox was down. */
    private fun queuedMap(): File {
        // Drops any delegate a previous test installed, so the instance the app itself sets up is
        // used.
        WorkManagerImpl.setDelegate(null)
        Dropbox.setToken(app, tok)
        Native.setTitle(Native.newMap("1"), "Queued")
        // Native.save returns an empty string on success.
        val map = File(LocalStore.dir(app), "q.rmmx").apply { assertEquals("", Native.save(absolutePath)) }
        PendingSync.add(app, map.absolutePath, "/q.rmmx")
        return map
    }

    @Test fun withWorkManagerSetUpAsTheStartDoesTheAppSyncsAQueuedSaveInTheBackground() {
        val map = queuedMap()
        // Creates androidx-startup's InitializationProvider from the app's manifest authority, as
        // a real process start does, before the activity launches.
        Robolectric.buildContentProvider(InitializationProvider::class.java)
            .create(app.packageManager.resolveContentProvider("com.selrivan.rumima.androidx-startup", PackageManager.GET_META_DATA))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Until the pass has ended here: its end, on the main looper, may not run in a later test.
        awaitMain { PendingSync.count(app) == 0 && !WorkManagerImpl.getInstance(app).processor.hasWork() }
        assertEquals(map.readText(), File(stub.root, "q.rmmx").readText())
        // Starting the app must also register the unique periodic sync work.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("rumima_cloud_sync_periodic").get().single()
        WorkManagerImpl.setDelegate(null)
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
    }

    @Test fun comingBackAfterABackgroundSyncShowsTheQueueAsItIs() {
        queuedMap()
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The cloud button shows ⇡ with the queue length, "☁ ⇡1" for one queued map.
        val cloud = allViews(ctl.get().window.decorView).first { it is Button && it.text.startsWith("☁") } as Button
        assertEquals("☁ ⇡1", cloud.text.toString())
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker().state)
        // The worker emptied the queue while the activity was running. Only the pause/resume cycle
        // updates the label, which drops the count.
        ctl.pause().resume()
        assertEquals("☁", cloud.text.toString())
    }

    @Test fun blobIndexComesFromAFullListingThenFromDeltas() {
        val img = File(app.filesDir, "p.png").apply { writeBytes(byteArrayOf(9, 8, 7)) }
        val blobs = BlobSync.parseManifest(Native.manifestOf(mapWithImage("m.rmmx", img).absolutePath))
        // Each call is checked through the exact request paths logged by the stub.
        fun ensure() = result<Unit> { done -> BlobSync.ensureUploaded(app, tok, blobs, onDone = { done(Unit) }, onErr = fail) }
        ensure()
        // With no saved cursor, the index comes from a full listing and the missing blob is
        // uploaded.
        assertEquals(listOf("files/list_folder", "files/upload"), stub.calls)
        stub.calls.clear()
        ensure()
        ensure()
        assertEquals(listOf("files/list_folder", "files/list_folder/continue"), stub.calls)
        // Deleting the blob on the server must show up through the delta call and cause a
        // re-upload.
        stub.remove(blobs[0].cloudPath)
        stub.calls.clear()
        ensure()
        assertEquals(listOf("files/list_folder/continue", "files/upload"), stub.calls)
        // An invalid cursor makes continue fail, and the index falls back to a full listing.
        BlobSync.saveNames(app, emptySet(), "no-such-cursor")
        stub.calls.clear()
        ensure()
        assertEquals(listOf("files/list_folder/continue", "files/list_folder"), stub.calls)

        val local = File(Native.blobDest(blobs[0].sha1, blobs[0].ext)).apply { delete() }
        assertFalse(Native.blobHave(blobs[0].sha1, blobs[0].ext))
        // fetchMissing reports (downloaded, failed); the deleted local blob is downloaded again
        // byte for byte.
        assertEquals(1 to 0, result<Pair<Int, Int>> { done -> BlobSync.fetchMissing(tok, blobs) { ok, bad -> done(ok to bad) } })
        assertArrayEquals(img.readBytes(), local.readBytes())
    }

    @Test fun indexSyncTradesRowsBetweenTwoDevices() {
        Dropbox.setToken(app, tok)
        fun device(name: String, title: String) {
            // Each device gets its own Native config dir while sharing the one Dropbox token.
            Native.configInit(File(app.filesDir, name).absolutePath)
            Native.setTitle(Native.newMap("1"), title)
            assertEquals("", Native.save(File(app.filesDir, "$name.rmmx").absolutePath))
        }
        device("devA", "Alpine huts")
        // The first device only publishes its index; the second pulls one row from one device.
        assertEquals("🔍 Index published (published)", result<String> { IndexSync.sync(app, it) })
        device("devB", "Coast path")
        assertEquals("🔍 Index synced — 1 rows from 1 device(s)", result<String> { IndexSync.sync(app, it) })
        assertTrue(Native.exportIndex().contains("Coast path"))
        assertFalse(Native.exportIndex().contains("Alpine huts"))
    }

    @Test fun revokeForgetsTheTokenAndTheServerRefusesIt() {
        Dropbox.setToken(app, tok)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // After revoking, the activity reports it, the stored token is gone, the server saw
        // auth/token/revoke, and the old token is refused with a 401.
        runBlocking { revokeDropboxAccess(act) }
        assertEquals("Dropbox access revoked", act.infoView.text.toString())
        assertNull(Dropbox.token(app))
        assertFalse(DropboxOAuth.isConnected(app))
        assertTrue(stub.calls.contains("auth/token/revoke"))
        assertTrue(result<String> { Dropbox.listDir(tok, "", { throw AssertionError() }, it) }.contains("401"))
    }
}
