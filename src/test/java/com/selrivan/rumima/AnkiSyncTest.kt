/*
 * Checks that child nodes are pushed into AnkiDroid and that edits are pulled back, driving the
 * app's panel buttons against AnkiDroidStub's in-memory decks, notes, note types and media folder.
 * Each test loads a map titled Trip with children Tent (note "green"), Stove, and Map (one
 * picture), selects the root, clicks buttons by label and reads the info line. The tests vary
 * installation, permission, the trial start time and the stub's note types to reach each error
 * path.
 */
package com.selrivan.rumima

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Button
import androidx.core.content.FileProvider
import com.selrivan.rumima.stubs.AnkiDroidStub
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AnkiSyncTest {
    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var act: MainActivity

    /** The host's part: AnkiDroid installed (or not), its permission granted (or not), the app's FileProvider. */
    private fun start(install: Boolean = true, grant: Boolean = true): AnkiDroidStub? {
        // Returns null when AnkiDroid is not installed, so callers only use !! when it is.
        val stub = if (install) AnkiDroidStub.install(app) else null
        if (grant) shadowOf(app).grantPermissions(AnkiDroid.PERMISSION)
        // Each test has its own files folder: FileProvider's static path cache starts empty, as in a new process.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        val files = app.packageManager.resolveContentProvider("com.selrivan.rumima.fileprovider", PackageManager.GET_META_DATA)
        Robolectric.buildContentProvider(FileProvider::class.java).create(files)
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // These three bytes are compared later with the copy in the stub's media folder.
        val png = File(app.filesDir, "map.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val map = File(app.filesDir, "trip.rmmx").apply {
            writeText("""{"rumima":1,"root":{"title":"Trip","children":[{"title":"Tent","note":"green"},
                {"title":"Stove"},{"title":"Map","images":["${png.absolutePath}"]}]}}""")
        }
        // Loading returns "" on success; a non-empty result fails the test before any click.
        assertEquals("", Native.load(map.absolutePath))
        // The Anki buttons act on the selected node's children, so each push here concerns the
        // three children.
        act.selectRoot()
        return stub
    }

    private fun click(label: String) {
        // Picks the first panel button whose text equals the label exactly and throws if none
        // matches. idle then runs the results posted back to the main thread.
        allViews(act.panel).filterIsInstance<Button>().first { it.text == label }.performClick()
        idle()
    }

    private val info get() = act.infoView.text.toString()
    /**
     * Reads the root's children from the core on each call, so it sees changes made by a pull.
     */
    private fun kids() = JSONObject(Native.treeJson()).getJSONArray("children").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun pushSendsEachChildOnceIntoTheRumimaDeck() {
        val stub = start()!!
        click("Anki ⇡")
        assertEquals("Anki ⇡ 3 sent, 0 unchanged (trial: 10 d left)", info)
        val deck = stub.decks.entries.single { it.value == "rumima" }.key
        assertEquals(listOf("Tent\u001Fgreen", "Stove\u001F", "Map\u001F<br><img src=\"map.png\"><br>"), stub.notes.values.map { it.flds })
        assertTrue(stub.notes.values.all { it.deck == deck })
        // Each note is tagged rumima plus the node's uid.
        assertEquals("rumima uid_" + kids()[0].getString("uid"), stub.notes.values.first().tags)
        assertTrue(File(stub.mediaDir, "map.png").readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        // Each child keeps its note id under "anki", in the same order as the notes.
        assertEquals(kids().map { it.getLong("anki") }, stub.notes.keys.toList())

        // The second push finds every note unchanged. Decks stay at 2 and notes at 3, so the
        // rumima deck and the notes are reused.
        click("Anki ⇡")
        assertEquals("Anki ⇡ 0 sent, 3 unchanged (trial: 10 d left)", info)
        assertEquals(2, stub.decks.size)
        assertEquals(3, stub.notes.size)
    }

    @Test fun pullWritesAnkiEditsIntoTheirNodes() {
        val stub = start()!!
        click("Anki ⇡")
        // Stands for an edit made in AnkiDroid to the Map note: new title, new note, picture kept.
        stub.notes.values.last().flds = "Chart\u001Fnorth<br><img src=\"map.png\"><br>"
        click("Anki ⇣")
        assertEquals("Anki ⇣ 1 changed, 2 unchanged (trial: 10 d left)", info)
        assertEquals("Chart", kids()[2].getString("title"))
        assertEquals("north", kids()[2].getString("note"))
        assertEquals("Tent", kids()[0].getString("title"))
        // After a pull, a push finds nothing to send, so pulled values count as in sync.
        click("Anki ⇡")
        assertEquals("Anki ⇡ 0 sent, 3 unchanged (trial: 10 d left)", info)
    }

    @Test fun pullByTagsAddsTheTaggedNotesAsChildren() {
        val stub = start()!!
        // The tag match ignores case and the spaces around the input: "French verb" and "french"
        // match, "german" does not.
        stub.notes[1] = AnkiDroidStub.Note(1, "être\u001Fto be", "French verb", 1)
        stub.notes[2] = AnkiDroidStub.Note(1, "Haus\u001Fhouse", "german", 1)
        stub.notes[3] = AnkiDroidStub.Note(1, "avoir\u001Fto have", "french", 1)
        act.ankiTagsEdit.setText(" french ")
        click("Tags ⇣")
        assertEquals("Anki ⇣ 2 note(s) added for french", info)
        // Matching notes are appended after the existing children, in note order, with the second
        // field as the note.
        assertEquals(listOf("Tent", "Stove", "Map", "être", "avoir"), kids().map { it.getString("title") })
        assertEquals("to have", kids()[4].getString("note"))
        // A second pull adds none, so notes already added are recognised.
        click("Tags ⇣")
        assertEquals("Anki ⇣ 0 note(s) added for french", info)
        assertEquals(5, kids().size)
    }

    @Test fun withoutAnkiDroidOrItsPermissionEachSaysSoAndTheTrialWaits() {
        start(install = false, grant = false)
        click("Anki ⇡")
        assertEquals("AnkiDroid is not installed", info)
        // Starts over with AnkiDroid installed but the permission still withheld.
        val stub = start(grant = false)!!
        click("Anki ⇣")
        assertEquals("Allow Rumima to use AnkiDroid, then try again", info)
        // The app asks for exactly the AnkiDroid permission.
        assertEquals(listOf(AnkiDroid.PERMISSION), shadowOf(act).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(stub.notes.isEmpty())
        // A push blocked by a missing install or permission does not start the trial; the first
        // push that goes through does.
        assertFalse(Pro.ankiTrialStarted(act))
        shadowOf(app).grantPermissions(AnkiDroid.PERMISSION)
        click("Anki ⇡")
        assertTrue(Pro.ankiTrialStarted(act))
    }

    @Test fun anEndedTrialStopsThePushWithTheUpgradeLink() {
        val stub = start()!!
        // The trial start is stored in seconds; 11 days back is past the 10 days the info line
        // reports on a fresh trial.
        app.getSharedPreferences("rumima_pro", 0).edit()
            .putLong("anki_trial_start", System.currentTimeMillis() / 1000 - 11 * 86_400).commit()
        click("Anki ⇡")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().contains("trial has ended"))
        // The dialog's positive button opens the store page with ACTION_VIEW, and no note is sent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(STORE_URL), sent.action to sent.data)
        assertTrue(stub.notes.isEmpty())
    }

    @Test fun noteTypeFallsBackToTheFirstAndFillsItsExtraFields() {
        val stub = start()!!
        stub.models.clear()
        click("Anki ⇡")
        // With no note types at all, the push stops with this message.
        assertEquals("Anki: No usable note type in AnkiDroid", info)
        stub.models[7] = AnkiDroidStub.Model("Vocabulary", 4)
        stub.models[8] = AnkiDroidStub.Model("Cloze", 2)
        click("Anki ⇡")
        // The first type (id 7, four fields) is used; its two extra fields are filled with empty
        // text. The two-field type is not used.
        assertEquals("Tent\u001Fgreen\u001F\u001F", stub.notes.values.first().flds)
        assertTrue(stub.notes.values.all { it.mid == 7L })
    }
}
