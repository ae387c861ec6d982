/*
 * Exercises Native's map store without an activity: saving and reloading a tree, giving uids to
 * nodes on load and merge, and rejecting bad files. Native keeps one open map, so each step acts
 * on whatever newMap or load left there. Calls report their outcome as returned strings, where an
 * empty string means success and ERR starts an error.
 */
package com.selrivan.rumima

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeMapTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun savedMapLoadsWithTitlesNotesAndChildren() {
        // A fresh folder keeps settings from other tests out of this one.
        Native.configInit(tmp.newFolder("cfg").absolutePath)
        val root = Native.newMap("1")
        Native.setTitle(root, "Plan")
        val c = Native.addChild(root)
        Native.setTitle(c, "Day 1")
        Native.setNote(c, "line one\nline two")
        Native.setTitle(Native.addChild(c), "Walk")
        val uid = Native.nodeUid(c)
        val path = tmp.root.resolve("plan.rmmx").absolutePath
        assertEquals("", Native.save(path))

        // The second newMap clears the first map, so everything checked below can only come from
        // the file.
        Native.newMap("2")
        assertEquals("", Native.load(path))
        val tree = JSONObject(Native.treeJson())
        assertEquals("Plan", tree.getString("title"))
        val day = tree.getJSONArray("children").getJSONObject(0)
        assertEquals("Day 1", day.getString("title"))
        assertEquals("line one\nline two", day.getString("note"))
        assertEquals("Walk", day.getJSONArray("children").getJSONObject(0).getString("title"))
        // nodeByUid maps the saved uid back to the node's id after the reload.
        assertEquals(day.getLong("id"), Native.nodeByUid(uid))
    }

    @Test fun nodesWithoutAUidGetOneWhenLoadedOrMerged() {
        // These nodes have no uid, so loading must give them one.
        val file = tmp.newFile("theirs.rmmx").apply { writeText("""{"root":{"title":"R","children":[{"title":"A"}]}}""") }
        assertEquals("", Native.load(file.absolutePath))
        val root = Native.root()
        val a = JSONObject(Native.treeJson()).getJSONArray("children").getJSONObject(0).getLong("id")
        // The root and A keep their uids from the open map, and B arrives without one; the merge
        // adds B and gives it a uid.
        file.writeText("""{"root":{"uid":"${Native.nodeUid(root)}","title":"R","children":[{"uid":"${Native.nodeUid(a)}","title":"A"},{"title":"B"}]}}""")
        assertEquals("ok:1 node(s) added from theirs", Native.mergeCloudCopy(file.absolutePath))
        val b = JSONObject(Native.treeJson()).getJSONArray("children").getJSONObject(1).getLong("id")
        for (id in listOf(root, a, b)) assertEquals(id, Native.nodeByUid(Native.nodeUid(id)))
    }

    @Test fun aBadFileGivesAnErrorAndKeepsTheOpenMap() {
        Native.setTitle(Native.newMap("1"), "Kept")
        val bad = tmp.newFile("bad.rmmx").apply { writeText("{not a map") }
        // Both an unparsable file and a missing file return messages starting with ERR, and the
        // map Kept stays open.
        assertTrue(Native.load(bad.absolutePath).startsWith("ERR"))
        assertTrue(Native.load(tmp.root.resolve("none.rmmx").absolutePath).startsWith("ERR"))
        assertEquals("Kept", JSONObject(Native.treeJson()).getString("title"))
        // An unknown uid yields -1.
        assertEquals(-1L, Native.nodeByUid("no-such-uid"))
    }
}
