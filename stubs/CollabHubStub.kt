// Stand-in for the live collaboration hub (HTTP + WebSocket on 127.0.0.1, OkHttp's MockWebServer),
// used by the tests and the start. Point the app at it with `Collab.hubBase = hub.base`.
// POST /session/new makes a room from the uploaded snapshot and answers its key. GET /ws is the
// room socket: hello -> welcome (room, tier, member limit, editor, roster, snapshot) and the pen
// holder, or error bad_key / session_full and a close; request_edit / release_edit hand the pen
// to one member at a time (the others queue) and announce it as editor to all; presence goes to
// the others, ops to all (the sender gets its echo); a /map/replace op's snapshot becomes the room's;
// a member that goes is announced with bye.
package com.selrivan.rumima.stubs

import java.net.InetAddress
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Collections
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class CollabHubStub(private val maxMembers: Int = 3) : AutoCloseable {
    private val server = MockWebServer()
    lateinit var base: String
    /** The message types the hub received, in order ("hello", "op", ...). */
    val calls: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val random = SecureRandom()
    private val rooms = HashMap<String, Room>()      // key -> room; all state guarded by rooms

    private class Room(val title: String, var snapshot: String) {
        val members = LinkedHashMap<Member, JSONObject>()   // member -> its last presence
        var editor: Member? = null
        val queue = ArrayDeque<Member>()                    // waiting for the pen
    }

    private inner class Member : WebSocketListener() {
        lateinit var ws: WebSocket
        var room: Room? = null
        var client = ""
        var name = ""

        override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            calls.add(m.optString("t"))
            synchronized(rooms) { handle(this, m) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(rooms) { leave(this) }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(rooms) { leave(this) }
        }
    }

    fun start(): CollabHubStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.method == "POST" && request.path == "/session/new" -> newSession(JSONObject(request.body.readUtf8()))
                request.path == "/ws" -> MockResponse().withWebSocketUpgrade(Member())
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        base = "http://127.0.0.1:${server.port}"
        return this
    }

    override fun close() = server.shutdown()

    private fun newSession(body: JSONObject): MockResponse {
        val key = ByteArray(12).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        synchronized(rooms) { rooms[key] = Room(body.optString("title"), body.optString("snapshot_b64")) }
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("key", key).toString())
    }

    private fun handle(me: Member, m: JSONObject) {
        if (m.optString("t") == "hello") return hello(me, m)
        val room = me.room ?: return
        when (m.optString("t")) {
            "presence" -> {
                room.members[me] = m.put("client", me.client)
                send(room, m, me)
            }
            "request_edit" -> if (room.editor == null) givePen(room, me)
                else if (room.editor != me && me !in room.queue) room.queue.add(me)
            "release_edit" -> {
                room.queue.remove(me)
                if (room.editor == me) givePen(room, room.queue.removeFirstOrNull())
            }
            "op" -> {
                if (m.optString("path") == "/map/replace") room.snapshot = m.getJSONObject("body").getString("snapshot_b64")
                send(room, m.put("by", me.client), null)
            }
        }
    }

    private fun hello(me: Member, m: JSONObject) {
        val room = rooms[m.optString("key")]
        if (room == null || room.members.size >= maxMembers) {
            val code = if (room == null) "bad_key" else "session_full"
            val why = if (room == null) "no room has this key" else "the room has $maxMembers members"
            me.ws.send(JSONObject().put("t", "error").put("code", code).put("message", why).toString())
            me.ws.close(1008, code)
            return
        }
        me.room = room
        me.client = m.optString("client")
        me.name = m.optString("name")
        me.ws.send(JSONObject().put("t", "welcome").put("room", room.title).put("tier", "free")
            .put("expires_at", 0).put("max_members", maxMembers)
            .put("editor", room.editor?.client ?: JSONObject.NULL)
            .put("peers", JSONArray(room.members.values)).put("snapshot_b64", room.snapshot).toString())
        me.ws.send(editor(room).toString())
        val presence = JSONObject().put("t", "presence").put("client", me.client).put("name", me.name)
        room.members[me] = presence
        send(room, presence, me)
    }

    private fun leave(me: Member) {
        val room = me.room ?: return
        me.room = null
        room.members.remove(me)
        room.queue.remove(me)
        if (room.editor == me) givePen(room, room.queue.removeFirstOrNull())
        send(room, JSONObject().put("t", "bye").put("client", me.client), null)
    }

    private fun givePen(room: Room, to: Member?) {
        room.editor = to
        send(room, editor(room), null)
    }

    private fun editor(room: Room) = JSONObject().put("t", "editor")
        .put("client", room.editor?.client ?: JSONObject.NULL).put("name", room.editor?.name ?: "")

    /** To every member of the room but [except]. */
    private fun send(room: Room, m: JSONObject, except: Member?) {
        val text = m.toString()
        for (member in room.members.keys) if (member != except) member.ws.send(text)
    }
}
