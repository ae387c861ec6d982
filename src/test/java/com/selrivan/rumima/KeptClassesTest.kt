/*
 * Robolectric tests of UI helpers and small functions: the file explorer and folder picker
 * dialogs, the local store's folder fallback, hardware-less audio and eye tracking, the local-file
 * WebView client, the reparent check, and comparators and filters. The dialog helpers always read
 * the most recently shown AlertDialog and its single ListView. Because of that, after each click
 * that opens a new dialog, the next lookup sees the new one, and clickRow idles so that the list
 * has been rebuilt before the next assertion.
 */
package com.selrivan.rumima

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KeptClassesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun activity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun rows(): List<String> {
        val list = find<ListView>(dialog().window!!.decorView).single()
        // Row labels are each adapter item's toString, including the emoji prefix and its spacing.
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }
    private inline fun <reified T> find(v: android.view.View): List<T> = allViews(v).filterIsInstance<T>()
    private fun clickRow(label: String) {
        val list = find<ListView>(dialog().window!!.decorView).single()
        // The label must match a row exactly, including emoji and spaces.
        val i = rows().indexOf(label)
        list.performItemClick(null, i, i.toLong())
        idle()
    }

    @Test fun fileExplorerListsFiltersNavigatesAndPicks() {
        val act = activity()
        val top = File(Environment.getExternalStorageDirectory(), "maps").apply { mkdirs() }
        listOf("b", "A", ".hidden").forEach { File(top, it).mkdirs() }
        listOf("z.rmmx", "y.txt").forEach { File(top, it).writeText("x") }
        var opened: File? = null
        FileExplorer.openFile(act, top, top) { opened = it }
        idle()
        // The listing starts with the parent row. It shows folders before files, leaves out
        // .hidden and hides non-.rmmx files such as y.txt.
        assertEquals(listOf("⬆  ..", "📁 A", "📁 b", "📄 z.rmmx"), rows())
        // Typing "Z" still matches z.rmmx, so the filter ignores case; the parent row always
        // stays.
        find<EditText>(dialog().window!!.decorView).single().setText("Z")
        assertEquals(listOf("⬆  ..", "📄 z.rmmx"), rows())
        clickRow("📄 z.rmmx")
        assertEquals(File(top, "z.rmmx"), opened)

        var picked: File? = null
        // The picker opens inside b with top as its home folder; ".." climbs back to top, and the
        // picker lists folders only.
        FileExplorer.pickFolder(act, File(top, "b"), top, "Pick", "Use") { picked = it }
        idle()
        clickRow("⬆  ..")
        assertEquals(listOf("⬆  ..", "📁 A", "📁 b"), rows())
        clickRow("📁 A")
        val newFolder = find<Button>(dialog().window!!.decorView).first { it.text == "➕ New folder" }
        newFolder.performClick(); idle()
        // Confirming an empty name must create nothing.
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(0, File(top, "A").list()!!.size)
        newFolder.performClick(); idle()
        find<EditText>(dialog().window!!.decorView).single().setText("trips")
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // Home returns to top, whose listing now stays the same, because trips was created inside
        // A.
        find<Button>(dialog().window!!.decorView).first { it.text == "🏠 Home" }.performClick(); idle()
        assertEquals(listOf("⬆  ..", "📁 A", "📁 b"), rows())
        clickRow("📁 A"); clickRow("📁 trips")
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(File(top, "A/trips"), picked)
    }

    @Test fun localStoreFallsBackWhileItsFolderIsUnwritableAndKeepsIt() {
        val chosen = File(app.cacheDir, "mine")
        // Surrounding spaces in the path are trimmed.
        assertTrue(LocalStore.setPath(app, " ${chosen.path} "))
        assertEquals(chosen.absoluteFile, LocalStore.dir(app))
        // While the chosen folder is a plain file, dir falls back to the default but
        // configuredPath keeps the choice, and a subfolder of that file cannot be set.
        chosen.deleteRecursively(); chosen.writeText("now a file")
        assertEquals(LocalStore.defaultDir(app), LocalStore.dir(app))
        assertEquals(chosen.absolutePath, LocalStore.configuredPath(app))
        assertFalse(LocalStore.setPath(app, File(chosen, "sub").path))
        chosen.delete()
        // Once the blocking file is gone, the configured folder is used again.
        assertEquals(chosen.absoluteFile, LocalStore.dir(app))
        LocalStore.reset(app)
        assertEquals(LocalStore.defaultDir(app), LocalStore.dir(app))
    }

    @Test fun devicesWithoutHardwareEndInTheCodesOwnPaths() {
        // Without recording hardware, start still reports true and stop returns null.
        assertTrue(AudioRecorder.start(app))
        assertTrue(AudioRecorder.isRecording)
        assertNull(AudioRecorder.stop())
        assertFalse(AudioRecorder.isRecording)

        val status = ArrayList<String>()
        val eyes = EyeTracker(activity(), null, object : EyeTracker.Listener {
            override fun onGaze(dx: Float, dy: Float) {}
            override fun onBlink() {}
            override fun onStatus(text: String) { status.add(text) }
        })
        eyes.start(); eyes.stop(); eyes.release()
        // EyeTracker reports its status once, as OpenCV failing to load, across start, stop and
        // release.
        assertEquals(listOf("OpenCV failed to load"), status)
    }

    @Test fun webViewServesLocalImagesAndSendsWebLinksOut() {
        val act = activity()
        val client = LocalFileWebViewClient(act)
        fun req(u: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val view = WebView(act)
        val png = File(app.filesDir, "a.png").apply { writeBytes(byteArrayOf(1, 2)) }
        val res = client.shouldInterceptRequest(view, req("file://${png.absolutePath}"))!!
        assertEquals("image/png", res.mimeType)
        assertEquals(listOf<Byte>(1, 2), res.data.readBytes().toList())
        assertNull(client.shouldInterceptRequest(view, req("file://${app.filesDir}/none.png")))
        assertTrue(client.shouldOverrideUrlLoading(view, req("https://example.org/x")))
        val sent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/x", sent.action to sent.dataString)
        assertFalse(client.shouldOverrideUrlLoading(view, req("rumima://x")))
    }

    @Test fun aNodeCannotMoveUnderItselfOrItsDescendants() {
        val root = Native.newMap("1")
        val a = Native.addChild(root)
        val a1 = Native.addChild(a)
        val b = Native.addChild(root)
        // Moving is allowed under a sibling or an ancestor. It is refused onto itself, under its
        // own descendant, for the root under its child, or to the unknown id 999.
        assertTrue(CanReparentFilter(a, b))
        assertTrue(CanReparentFilter(a1, root))
        assertFalse(CanReparentFilter(a, a))
        assertFalse(CanReparentFilter(a, a1))
        assertFalse(CanReparentFilter(root, b))
        assertFalse(CanReparentFilter(a, 999))
    }

    @Test fun smallFunctionsRunAsWritten() {
        val ran = ArrayList<String>()
        TidyNodeMenuRunner(arrayListOf(TidyNodeMenuRow("x", true) { ran.add("x") },
            TidyNodeMenuRow("y", false) { ran.add("y") })).invoke(1)
        assertEquals(listOf("y"), ran)
        val pairs = listOf("b" to "1", "a" to "2")
        assertEquals(listOf("a" to "2", "b" to "1"), pairs.sortedWith(ChildTimestampComparator()))
        assertEquals(listOf<Pair<String, Any>>("a" to 2, "b" to 1),
            listOf<Pair<String, Any>>("b" to 1, "a" to 2).sortedWith(SortChildrenByTimestampComparator()))
        val ranks = listOf(JSONObject(), JSONObject().put("rank", 3), JSONObject().put("rank", 1))
        // Lower rank sorts first, and a template with no rank sorts last.
        assertEquals(listOf(1, 3, 99), ranks.sortedWith(HarnessTemplateComparator()).map { it.optInt("rank", 99) })
        // The match is case-sensitive, so the lower-case "navi-trekking" is dropped.
        assertEquals(listOf("x Navi-Trekking y"), listOf("x Navi-Trekking y", "navi-trekking").filter(NaviTrekkingTemplateFilter))
        // Only leading whitespace is removed; the trailing space stays.
        assertEquals("a/b ", DescDialogParentPath("  a/b "))
        // Both ends are trimmed, including the newline.
        assertEquals("48.1 11.5", GpsStampOfLine("  48.1 11.5 \n"))
        assertEquals(8, LayoutMode.values().size)
    }
}
