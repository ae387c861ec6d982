/*
 * Starts the whole app under Robolectric for a manual look. It first launches local HTTP stubs for
 * Dropbox, map tiles and the collaboration hub, installs the AnkiDroid stub, and points the app's
 * settings at them, all before MainActivity is created. After launch it runs the main looper,
 * prints the info line, saves a PNG of the window to target/start.png, and closes the servers.
 */
package com.selrivan.rumima

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.selrivan.rumima.stubs.AnkiDroidStub
import com.selrivan.rumima.stubs.CollabHubStub
import com.selrivan.rumima.stubs.DropboxStub
import com.selrivan.rumima.stubs.TileStub
import org.json.JSONObject
import java.io.File

/**
 * The start (mvn -Pstart test): Robolectric plays the Android host and launches MainActivity as a
 * launcher would; the map given by -Dmap becomes the most recent one, so the app opens it. The
 * stand-ins of stubs/ run on 127.0.0.1 and the app's settings point at them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val dropbox = DropboxStub().start()
        // Set before the activity exists, so every Dropbox request the app makes goes to the local
        // server.
        Dropbox.baseOverride = dropbox.base
        println("Dropbox stand-in: ${dropbox.base} (token ${dropbox.token})")
        AnkiDroidStub.install(app)
        // Creates the app's FileProvider and registers it under the authority declared in the
        // manifest, so file URIs resolve during the run.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.resolveContentProvider("com.selrivan.rumima.fileprovider", PackageManager.GET_META_DATA))
        Robolectric.buildContentProvider(InitializationProvider::class.java) // WorkManager, as on a device
            .create(app.packageManager.resolveContentProvider("com.selrivan.rumima.androidx-startup", PackageManager.GET_META_DATA))
        println("AnkiDroid stand-in: installed as com.ichi2.anki")
        val tiles = TileStub().start()
        // The settings file is written before launch and holds only the tile URL template, so
        // every other setting keeps its default.
        File(app.filesDir, "config.json").writeText(JSONObject().put("tile_url", tiles.template).toString())
        println("Tile stand-in: ${tiles.template}")
        val hub = CollabHubStub().start()
        Collab.hubBase = hub.base
        println("Collaboration hub stand-in: ${hub.base}")
        // The -Dmap property is optional and a blank value is ignored. The file is copied into
        // local storage, replacing one with the same name, and recorded as the newest local map.
        System.getProperty("map")?.takeIf { it.isNotBlank() }?.let { File(it) }?.let { src ->
            val dest = File(LocalStore.dir(app), src.name)
            src.copyTo(dest, true)
            RecentMaps.add(app, dest.name, "local", dest.absolutePath)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs posted main-thread work, so layout and first drawing are done before the info line
        // and the screenshot are read.
        shadowOf(Looper.getMainLooper()).idle()
        println("info: " + activity.infoView.text)
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, set by the 400×700 dp qualifier on the
        // class.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
        dropbox.close()
        tiles.close()
        hub.close()
    }
}
