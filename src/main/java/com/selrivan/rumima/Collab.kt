package com.selrivan.rumima

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live collaboration through a WebSocket hub.
 *
 * The hub keeps the shared map, hands out one edit "pen" at a time
 * (request_edit/editor) and broadcasts presence and ops. This class connects
 * with "hello", asks for and releases the pen, applies broadcast ops locally
 * through Native.applyOp, and reloads the map from the hub's snapshot on
 * /map/replace.
 *
 * Two pieces share this object:
 *  • sessions — join one shared map by key;
 *  • follow — mirror another peer's camera from its presence.
 */
object Collab {

    const val DEFAULT_HOST = "hub.example"
    /** The hub that new sessions and bare keys go to (a test or the start points it at a local hub). */
    @Volatile var hubBase = "https://$DEFAULT_HOST"

    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    private val main = Handler(Looper.getMainLooper())

    // Hub op paths.
    const val SAVED_PATH = "/saved"
    const val MAP_REPLACE_PATH = "/map/replace"
    const val MAP_STORE_PATH = "/map/store"
    const val NODE_IMAGE_PATH = "/node/image/data"
    const val IMAGE_MAX = 8 * 1024 * 1024          // largest picture shared live (8 MiB, decoded)
    const val UPGRADE_URL = "https://store.example/pricing.html"
    // Per-process client id; lets the room tell who holds the pen.
    private val clientId = "a" + System.currentTimeMillis().toString(16)
    var name: String = "guest"

    @Volatile var status = "offline"        // offline | connecting | online | reconnecting | error
    @Volatile var room = ""
    @Volatile var editor: String? = null    // clientId of the pen holder
    @Volatile var editorName = ""
    @Volatile var tier = ""
    @Volatile var expiresAt = 0L
    @Volatile var maxMembers = 0
    @Volatile var members = 1               // known peers + 1 (us)
    @Volatile var lastError = ""
    @Volatile var currentKey = ""           // the key of the current session
    @Volatile private var retryMs = 2000L   // reconnect backoff (doubles to 30 s)
    @Volatile private var gen = 0           // socket generation — stale callbacks ignore
    private var socket: WebSocket? = null
    // App-private writable root, set once via init().
    private var appDir: File? = null

    fun init(dir: File) { appDir = dir }

    fun holdsEdit(): Boolean = editor != null && editor == clientId
    val isOnline: Boolean get() = status == "online" && socket != null

    /** Online, and either holding the pen or nobody holds it. */
    fun canSend(): Boolean = isOnline && (holdsEdit() || editor == null)

    // ---- presence / follow ------------------------------------------------
    /** A peer seen in presence: its last camera view, pointer and the
     *  descriptors it advertised. */
    class Peer(
        @Volatile var name: String,
        @Volatile var view: FloatArray?
    ) {
        @Volatile var ptr: FloatArray? = null            // world-space pointer (null = off)
        @Volatile var ptrMoved: Long = 0L                // uptime of the last pointer move
        @Volatile var desc: String? = null
        @Volatile var nv: String? = null
        @Volatile var sel: String? = null                // selected node id, null = none
        @Volatile var panel: Boolean? = null             // peer's panel open, null = not advertised
    }
    val peers = ConcurrentHashMap<String, Peer>()

    /** The clientId whose view we're mirroring, or null for scrolling freely. */
    @Volatile var follow: String? = null

    /** Called on the UI thread when the followed peer's view arrives. */
    var onFollowView: ((FloatArray) -> Unit)? = null

    /** Called (on the UI thread) when a map change should reach the screen:
     *  pen change, another peer's op, or a map replace. */
    var onChanged: (() -> Unit)? = null

    /** Called on the UI thread after a welcome or a non-sync map replace. */
    var onJoined: (() -> Unit)? = null

    /** Called on the UI thread when a map replace marked "sync" arrived. */
    var onMirrored: (() -> Unit)? = null

    /** Called on the UI thread, ahead of onChanged, when a member's op, picture or map replace changed the open map. */
    var onRemoteEdit: (() -> Unit)? = null

    /** Called on the UI thread when another collaborator saved the shared map. */
    var onRemoteSaved: (() -> Unit)? = null

    /** Called on the UI thread when a peer's pointer appeared, moved or vanished. */
    var onPointers: (() -> Unit)? = null

    /** Resolves a node uid sent by a peer to the local node id, or null. */
    var idOfUid: ((String) -> Long?)? = null

    /**
     * Tell the room where we're looking. `sel`: selected node id, null or
     * empty = deselected. `ptr`: world-space pointer, omitted when null.
     * `desc`/`nv`: sent only when non-empty. `panel`: whether this device's
     * floating panel is open, omitted when null.
     */
    fun sendView(cx: Float, cy: Float, zoom: Float, ptr: FloatArray? = null,
                 desc: String? = null, nv: String? = null,
                 sel: String? = null, panel: Boolean? = null) {
        val ws = socket ?: return
        if (status != "online") return
        val presence = JSONObject().apply {
            put("t", "presence")
            put("client", clientId)
            put("name", name)
            put("color", "")
            // An empty selection goes out as JSON null, which notePeer on the receiving side reads
            // as "none".
            put("sel", if (sel.isNullOrEmpty()) JSONObject.NULL else sel)
            put("view", JSONArray().put(cx.toDouble()).put(cy.toDouble()).put(zoom.toDouble()))
            // Only ptr[0] and ptr[1] are sent, so ptr must hold at least two values.
            if (ptr != null) put("ptr", JSONArray().put(ptr[0].toDouble()).put(ptr[1].toDouble()))
            if (!desc.isNullOrEmpty()) put("desc", desc)
            if (!nv.isNullOrEmpty()) put("nv", nv)
            if (panel != null) put("ui", JSONObject().put("panel", panel))
        }
        ws.send(presence.toString())
    }

    /** The current follow target's view, or null (not seen / no view yet). */
    fun followedView(): FloatArray? = follow?.let { peers[it]?.view }

    /** Called on the UI thread when the followed peer left the room. */
    var onFollowEnded: (() -> Unit)? = null

    /** A [x,y,zoom] view slot → FloatArray, or null if absent/malformed. */
    private fun parseView(o: JSONObject): FloatArray? {
        val va = o.optJSONArray("view") ?: return null
        if (va.length() != 3) return null
        val v = FloatArray(3) { va.optDouble(it, Double.NaN).toFloat() }
        // NaN from a non-numeric slot, or an infinite value, rejects the whole view rather than
        // letting a partial camera through.
        return if (v.all { it.isFinite() }) v else null
    }

    /** A [x,y] pointer slot -> FloatArray, or null if absent/malformed —
     *  relayed values are untrusted, so non-finite ones are rejected. */
    private fun parsePtr(o: JSONObject): FloatArray? {
        val pa = o.optJSONArray("ptr") ?: return null
        if (pa.length() != 2) return null
        val v = FloatArray(2) { pa.optDouble(it, Double.NaN).toFloat() }
        return if (v.all { it.isFinite() }) v else null
    }

    /** Record one presence member. A presence without a view keeps the last
     *  seen one. */
    private fun notePeer(o: JSONObject) {
        val who = o.optString("client")
        // Presence from ourselves or with no client id is ignored, so peers only ever holds other
        // clients.
        if (who.isBlank() || who == clientId) return
        val view = parseView(o)
        val existing = peers[who]
        // A new peer is created with whatever view arrived, possibly null. Later presences without
        // a view keep the last good one.
        val entry = existing ?: Peer(o.optString("name", ""), view).also { peers[who] = it }
        entry.name = o.optString("name", entry.name)
        if (view != null) entry.view = view
        // Absent desc/nv/sel/panel clear the previous value.
        entry.desc = o.optString("desc", "").ifEmpty { null }
        entry.nv = o.optString("nv", "").ifEmpty { null }
        // An explicit JSON null and an empty string both clear the selection.
        entry.sel = if (o.isNull("sel")) null else o.optString("sel", "").ifEmpty { null }
        entry.panel = o.optJSONObject("ui")?.takeIf { it.has("panel") }?.optBoolean("panel")
        val ptr = parsePtr(o)
        // A presence without ptr hides the peer's pointer.
        if (ptr == null) {
            if (entry.ptr != null) { entry.ptr = null; main.post { onPointers?.invoke() } }
        } else if (entry.ptr?.contentEquals(ptr) != true) {
            entry.ptr = ptr
            entry.ptrMoved = SystemClock.uptimeMillis()
            main.post { onPointers?.invoke() }
        }
        // The member count is recomputed from peers each time, so repeated presences from one
        // client never inflate it.
        members = peers.size + 1
        if (view != null && who == follow) {
            main.post { onFollowView?.invoke(view) }
        }
    }

    /** FNV-1a 64 of the bytes, as 16 hex digits. Names stashed images by
     *  content, so the same picture lands on the same file. */
    private fun fnv1a(b: ByteArray): String {
        // FNV-1a over the bytes: xor each byte, zero-extended through "and 0xff", then multiply by
        // the 64-bit prime, letting the product wrap. toHexString drops leading zeros, so padStart
        // keeps every name at 16 hex digits.
        var h = -0x340d631b7bdddcdbL  // 0xcbf29ce484222325 as signed
        for (x in b) { h = (h xor (x.toLong() and 0xff)) * 0x100000001b3L }
        return java.lang.Long.toHexString(h).padStart(16, '0')
    }

    /**
     * Store an incoming peer's image payload as a local file. Returns the
     * file, or null if unusable. The sent name only picks the extension.
     */
    private fun storePeerImage(body: JSONObject): File? {
        val dir = appDir ?: return null
        val bytes = try {
            Base64.decode(body.optString("data_b64", ""), Base64.DEFAULT)
        } catch (_: Exception) { return null }
        // Empty or undecodable data and anything over 8 MiB after decoding are refused before
        // anything touches the disk.
        if (bytes.isEmpty() || bytes.size > IMAGE_MAX) return null
        val raw = body.optString("name", "")
            .substringAfterLast('.', "").lowercase()
        // Only the extension is taken from the peer's name. Anything outside this list falls back
        // to png, so the sent name never picks a directory or a path.
        val ext = if (raw in setOf("png","jpg","jpeg","gif","webp","bmp")) raw else "png"
        val d = File(dir, "collab_pics").apply { mkdirs() }
        // Content hash plus length names the file, so the same picture from any peer, under any
        // sent name, lands on one file. A 12345-byte PNG becomes "<16 hex>_12345.png".
        val f = File(d, fnv1a(bytes) + "_" + bytes.size + "." + ext)
        return try {
            if (!f.isFile) f.writeBytes(bytes)   // identical content already there
            f
        } catch (_: Exception) { null }
    }

    // ---- live image sharing: pictures wait here while another peer holds the pen.

    // Node id, node uid (captured when queued) and the file.
    private val pendingImages = CopyOnWriteArrayList<Triple<Long, String, File>>()
    // A local change of the map waits here the same way; it goes out as the map's snapshot.
    @Volatile private var pendingMap = false

    /** After a local change: ask for the pen and send the map to the room, now or once the pen is free. */
    fun sendMap() {
        if (!isOnline) return
        requestEdit()
        pendingMap = true
        flushPendingImages()
    }

    /**
     * Share an image with the room. Over the live cap → a note. Another peer
     * holds the pen → queued until it is free (message says so). Returns the
     * user-facing note, or null when offline.
     */
    fun sendImage(nid: Long, file: File): String? {
        if (!isOnline) return null
        // The cap is checked on file size before any reading. For example, a 12 MiB file shows "12
        // MB", since integer division rounds down.
        if (file.length() > IMAGE_MAX)
            return "\uD83D\uDDBC Picture is ${file.length() / 1048576} MB — too large to share live; " +
                "peers get it after you save and they rejoin"
        // The node's uid travels with the picture so peers can find the node.
        val nodeUid = try { Native.nodeUid(nid) } catch (_: Throwable) { "" }
        // While another peer holds the pen the picture is queued along with the uid read now, so a
        // later change to the node's id cannot redirect it.
        if (!canSend()) {
            pendingImages.add(Triple(nid, nodeUid, file))
            return "\u270B " + (editorName.ifBlank { "Another peer" }) +
                " has the pen — the picture goes to the session as soon as it is free"
        }
        postImage(nid, nodeUid, file)
        return "\uD83D\uDDBC Picture shared with the session"
    }

    /** Send what was queued, once sending is allowed again. Files that are
     *  gone by now are dropped. */
    fun flushPendingImages() {
        if (pendingMap && canSend()) { pendingMap = false; postMap() }
        if (pendingImages.isEmpty() || !canSend()) return
        // The queue is copied and cleared before sending, so images queued while this loop runs
        // wait for the next flush instead of being lost or sent twice.
        val batch = ArrayList(pendingImages)
        pendingImages.clear()
        for ((nid, nodeUid, file) in batch) {
            if (file.isFile) postImage(nid, nodeUid, file)
        }
    }

    private fun postMap() {
        val f = File(appDir ?: return, "collab_out.rmmx")
        val err = Native.saveSnapshot(f.absolutePath)
        if (err.isNotEmpty()) { lastError = "map not shared: $err"; return }
        sendOp(MAP_REPLACE_PATH, JSONObject().put("sync", true)
            .put("snapshot_b64", Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)))
    }

    private fun postImage(nid: Long, nodeUid: String, file: File) {
        // Reading and base64-encoding happen on a fresh thread. A failure only sets lastError, and
        // the image is not queued again.
        Thread {   // a photo can be megabytes: never read+base64 it on the UI
            try {
                sendOp(NODE_IMAGE_PATH, JSONObject()
                    .put("nid", nid).put("uid", nodeUid)
                    .put("name", file.name)
                    .put("data_b64", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)))
            } catch (e: Exception) { lastError = "image not shared: ${e.message}" }
        }.start()
    }

    /**
     * Parse a session key into (ws:// or wss:// endpoint, token).
     * `rmx-collab://host/path#token` carries its own endpoint; anything else
     * is a bare token for the default host.
     */
    private fun parseKey(key: String): Pair<String, String> {
        val k = key.trim()
        if (k.startsWith("rmx-collab://")) {
            val rest = k.substring("rmx-collab://".length)
            // The fragment is the token; no `#` means an empty token.
            val hash = rest.indexOf('#')
            val body = if (hash >= 0) rest.substring(0, hash) else rest
            val token = if (hash >= 0) rest.substring(hash + 1) else ""
            val slash = body.indexOf('/')
            val host = if (slash >= 0) body.substring(0, slash) else body
            val chan = if (slash >= 0) body.substring(slash + 1) else "ws"
            // No host means the default server.
            val h = host.ifEmpty { DEFAULT_HOST }
            // Local hubs are plain ws://, everything else wss://.
            val bare = h.substringBefore(':')
            val local = bare == "localhost" || bare == "10.0.2.2" || bare == "127.0.0.1"
            return Pair((if (local) "ws" else "wss") + "://$h/$chan", token)
        }
        return Pair(hubBase.replaceFirst("http", "ws") + "/ws", k)
    }

    /**
     * OkHttp's Request builder takes http/https URLs. newWebSocket upgrades them itself, so the ws
     * schemes are rewritten here.
     */
    private fun toHttp(wss: String): String =
        wss.replaceFirst("wss://", "https://").replaceFirst("ws://", "http://")

    @Volatile private var wantOnline = false  // user asked to join (vs. explicit leave)

    // ---- join (sessions) ---------------------------------------------------
    /** Join a shared map by key; reconnects until disconnect() or a terminal hub error. */
    fun join(key: String, displayName: String) {
        name = displayName.ifBlank { "guest" }
        currentKey = key.trim()
        pendingImages.clear(); pendingMap = false   // what waited belongs to the earlier room
        wantOnline = true
        retryMs = 2000L
        connect()
    }

    // Opens a new socket; callbacks of the previous one are ignored via gen.
    private fun connect() {
        val (ws, token) = parseKey(currentKey)
        status = "connecting"
        lastError = ""
        // Bumping gen before the old socket is cancelled means any callback the cancelled socket
        // still delivers sees myGen != gen and returns, so it cannot flip status or schedule a
        // second reconnect.
        val myGen = ++gen
        socket?.cancel()
        val req = Request.Builder().url(toHttp(ws)).build()
        Log.i("rumima-collab", "connecting to $ws (attempt $myGen)")
        socket = http.newWebSocket(req, Listener(token, myGen))
    }

    @Volatile private var lastOpAt = 0L  // pen idle-release clock

    private fun scheduleReconnect() {
        if (!wantOnline) return
        val key = currentKey                  // rejoin only if unchanged meanwhile
        val delay = retryMs
        // The backoff doubles per failure and stops at 30 s: 2, 4, 8, 16, 30, 30 s. It goes back
        // to 2 s on join() and on every successful onOpen.
        retryMs = minOf(retryMs * 2, 30_000L)
        Log.w("rumima-collab", "connection lost — retrying in ${delay / 1000} s")
        main.postDelayed({
            // The delayed reconnect checks again when it fires. A leave, a join under another key,
            // or a connection that came back in the meantime all cancel it.
            if (wantOnline && currentKey == key && status != "online") connect()
        }, delay)
    }

    fun disconnect() {
        wantOnline = false
        // A release is sent before closing so the pen is not left with a client that is gone. A
        // send failure must not stop the disconnect.
        try { socket?.send(msg("release_edit", JSONObject())) } catch (_: Exception) {}
        socket?.close(1000, "bye")
        socket = null
        gen++                                 // the closing socket's broadcasts are ignored
        status = "offline"
        room = ""
        editor = null
        peers.clear()
        members = 1
        follow = null
    }

    // ---- op submission: ask the pen, then send ----------------------------
    /** Ask the hub for the edit pen. */
    fun requestEdit() {
        lastOpAt = SystemClock.uptimeMillis()
        socket?.send(msg("request_edit", JSONObject()))
    }

    /** Give the pen up so queued peers can act. */
    fun releaseEdit() {
        socket?.send(msg("release_edit", JSONObject()))
    }

    /**
     * Idle release: if we hold the pen, nothing was sent for 8 seconds and
     * no picture is waiting, give it back.
     */
    fun releaseIdlePen() {
        if (!isOnline || !holdsEdit() || pendingImages.isNotEmpty()) return
        // The pen is handed back only after 8 s with no request or op. lastOpAt is reset
        // afterward, so the next release waits another 8 s.
        if (SystemClock.uptimeMillis() - lastOpAt < 8_000L) return
        releaseEdit()
        lastOpAt = SystemClock.uptimeMillis()
    }

    /** Send a local op to the room's shared map. */
    fun sendOp(path: String, body: JSONObject) {
        lastOpAt = SystemClock.uptimeMillis()
        val ws = socket ?: return
        val op = JSONObject().apply {
            put("t", "op"); put("seq", 0)
            put("path", path); put("body", body); put("by", clientId)
        }
        ws.send(op.toString())
    }

    // ---- new session -------------------------------------------------------
    /**
     * Start a new shared map from the current canvas: upload a snapshot of it
     * to create a room, then join that room with the returned key.
     */
    fun newSession(displayName: String, onResult: (key: String?, error: String?) -> Unit) {
        name = displayName.ifBlank { "guest" }
        // Without init() there is no directory to stage the snapshot in, so the caller is told at
        // once.
        val dir = appDir ?: return onResult(null, "not initialised")
        // Serialise the live canvas to disk for upload.
        val snap = File(dir, "collab_seed.rmmx")
        val err = Native.saveSnapshot(snap.absolutePath)
        if (err.isNotEmpty()) return onResult(null, "map not shared: $err")
        val b64 = try {
            Base64.encodeToString(snap.readBytes(), Base64.NO_WRAP)
        } catch (e: Exception) { return onResult(null, "map not shared: ${e.message}") }

        val body = JSONObject().apply {
            put("name", name)
            put("title", rootTitle())          // the collab title = the root node name
            put("snapshot_b64", b64)
            put("license", "")
        }
        val req = Request.Builder()
            .url("$hubBase/session/new")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { onResult(null, e.message ?: "network error") }
            }
            override fun onResponse(call: Call, response: Response) {
                val keyStr = try {
                    JSONObject(response.body?.string() ?: "{}").optString("key", "")
                } catch (_: Exception) { "" }
                // The response is closed once the body has been read, and before main.post,
                // whether or not parsing worked.
                response.close()
                main.post {
                    // The key reaches the caller before join starts, on the UI thread.
                    if (keyStr.isNotBlank()) { onResult(keyStr, null); join(keyStr, name) }
                    else onResult(null, "server did not return a key")
                }
            }
        })
    }

    // ---- status snapshot ----------------------------------------------------
    fun statusJson(): String {
        val o = JSONObject()
        o.put("status", status); o.put("room", room)
        o.put("holdsEdit", holdsEdit())
        o.put("editorName", editorName)
        o.put("tier", tier); o.put("expiresAt", expiresAt)
        o.put("maxMembers", maxMembers); o.put("members", members)
        o.put("key", currentKey)
        o.put("error", lastError)
        o.put("upgradeUrl", UPGRADE_URL)
        return o.toString()
    }

    // ---- internals ----------------------------------------------------------
    /** First line of the root node title (for naming a new shared map). */
    private fun rootTitle(): String = try {
        val tree = JSONObject(Native.treeJson())
        // Only the first line of the title is used, and any failure falls back to "rumima".
        tree.optString("title", "rumima").lineSequence().first()
    } catch (_: Exception) { "rumima" }

    private fun msg(t: String, o: JSONObject): String { o.put("t", t); return o.toString() }

    private val jsonMedia = "application/json".toMediaType()

    // Coalesce change notifications: onChanged fires once, 80 ms after the last change.
    private val changeTick = Runnable { onChanged?.invoke() }
    /**
     * Each change pushes the pending tick back. A burst of ops 10 ms apart fires onChanged once,
     * 80 ms after the last one.
     */
    private fun fireChanged() { main.removeCallbacks(changeTick); main.postDelayed(changeTick, 80) }

    private class Listener(private val token: String, private val myGen: Int) : WebSocketListener() {
        override fun onOpen(ws: WebSocket, response: Response) {
            // Each Listener remembers the generation it was made for. Without this check a late
            // onOpen from a replaced socket would send a second hello and report online for a
            // socket that is no longer stored.
            if (myGen != gen) return                       // superseded reconnect
            retryMs = 2000L
            Log.i("rumima-collab", "connected")
            ws.send(msg("hello", JSONObject().apply {
                put("key", token); put("client", clientId); put("name", name)
            }))
            // Status turns online only after hello is queued, so sendView and sendOp, which need
            // "online", never go out ahead of the hello.
            status = "online"
        }

        override fun onMessage(ws: WebSocket, text: String) {
            if (myGen != gen) return
            val m = try { JSONObject(text) } catch (_: Exception) { return }
            when (m.optString("t")) {
                "welcome" -> onWelcome(m)
                "editor" -> {
                    // A null client means nobody holds the pen, which canSend treats as free to
                    // send.
                    editor = if (m.isNull("client")) null else m.optString("client")
                    editorName = m.optString("name", "")
                    fireChanged()
                }
                "op" -> onOp(m)
                "presence" -> notePeer(m)
                "bye" -> {
                    val left = m.optString("client")
                    peers.remove(left)
                    members = peers.size + 1
                    if (left.isNotBlank() && left == follow) {
                        follow = null
                        main.post { onFollowEnded?.invoke() }
                    }
                }
                "error" -> {
                    val code = m.optString("code")
                    lastError = friendlyError(code, m.optString("message"))
                    if (code in setOf("bad_key", "expired", "session_full", "forbidden"))
                        // These codes mean a retry cannot succeed, so wantOnline is cleared. A
                        // later onClosing or onFailure then does not schedule a reconnect. Other
                        // codes keep the retry loop going.
                        wantOnline = false                        // terminal: do not retry
                    Log.w("rumima-collab", "hub error: $code ${m.optString("message")}")
                    status = "error"
                    fireChanged()
                }
            }
        }

        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
            if (myGen != gen) return
            Log.w("rumima-collab", "socket failed: ${t.javaClass.simpleName}: ${t.message}")
            status = "reconnecting"
            lastError = t.message ?: "connection lost"
            fireChanged()
            scheduleReconnect()
        }

        override fun onClosing(ws: WebSocket, code: Int, reason: String) {
            if (myGen != gen) return
            Log.w("rumima-collab", "socket closed by the server: $code $reason")
            status = "offline"
            // onClosing reports "offline" and stops there after a terminal hub error (after a leave
            // this socket's callbacks are already ignored). Otherwise it goes to "reconnecting" and
            // retries, since the server closing the socket is not treated as a leave.
            if (wantOnline) { status = "reconnecting"; fireChanged(); scheduleReconnect() }
        }

        private fun onWelcome(m: JSONObject) {
            room = m.optString("room", "")
            tier = m.optString("tier", "")
            expiresAt = m.optLong("expires_at", 0)
            maxMembers = m.optInt("max_members", 0)
            editor = if (m.isNull("editor")) null else m.optString("editor")
            // Seed presence from the roster.
            peers.clear()
            m.optJSONArray("peers")?.let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { notePeer(it) }
                }
            }
            members = peers.size + 1
            // A follow target missing from the new roster is dropped here. onFollowEnded is not
            // posted on this path, unlike a "bye".
            if (follow != null && !peers.containsKey(follow)) follow = null   // followed peer is gone
            // Load the room's map, if the hub sent one.
            val snap = m.optString("snapshot_b64", "")
            loadRoomSnapshot(snap)
            status = "online"
            main.post { onJoined?.invoke() }
            fireChanged()
        }

        private fun loadRoomSnapshot(snap: String): Boolean {
            val dir = appDir
            // A blank snapshot or missing directory returns false and leaves lastError untouched.
            // Only decode, write and load failures set it.
            return if (snap.isBlank() || dir == null) false else try {
                val f = File(dir, "collab_snapshot.rmmx")
                f.writeBytes(Base64.decode(snap, Base64.DEFAULT))
                Native.loadSnapshot(f.absolutePath); true
            } catch (_: Exception) { lastError = "snapshot load failed"; false }
        }

        private fun onOp(m: JSONObject) {
            // The hub echoes our own ops back. They are already applied locally, and applying them
            // again would double the change.
            if (m.optString("by") == clientId) return            // our own echo
            val path = m.optString("path")
            if (path == SAVED_PATH) { main.post { onRemoteSaved?.invoke() }; return }
            val body = m.optJSONObject("body") ?: JSONObject()
            if (path == MAP_REPLACE_PATH) {
                val snap = body.optString("snapshot_b64", "")
                // A replace whose snapshot fails to load fires neither onJoined nor onMirrored, so
                // the screen keeps the old map.
                if (loadRoomSnapshot(snap)) {
                    // "sync" marks a re-sync of a mirrored map rather than a new one.
                    if (body.optBoolean("sync", false)) main.post { onMirrored?.invoke() } else main.post { onJoined?.invoke() }
                    edited()
                }
                return
            }
            // /map/store is recognised but has nothing to apply here.
            if (path == MAP_STORE_PATH) return
            // A peer shared a picture: store the bytes locally, then point the
            // node at the stored file.
            if (path == NODE_IMAGE_PATH) {
                val dst = storePeerImage(body)
                // Prefer the node uid; the sent nid is the fallback.
                val nodeUid = body.optString("uid", "").ifEmpty { null }
                // A uid resolves to the peer's node even when local and remote numeric ids differ.
                // The sent nid is used only when no uid came, no resolver is set, or the resolver
                // returns null. A missing nid gives -1, which the next check rejects.
                val nid = (nodeUid?.let { idOfUid?.invoke(it) }) ?: body.optLong("nid", -1L)
                if (dst != null && nid >= 0) {
                    // Skip the op when the node already shows this file.
                    var already = false
                    // imagePaths is newline-separated. An exact match with the content-named file
                    // means this picture is already attached, so a repeated broadcast does not add
                    // it twice.
                    try { already = dst.absolutePath in (Native.imagePaths(nid).split("\n")) }
                    catch (_: Exception) {}
                    val about = JSONObject().put("nid", nid).put("path", dst.absolutePath)
                    // applyOp runs only when the image is not already there. "&&" short-circuits,
                    // so the native call is skipped entirely in that case.
                    val applied = !already && try { Native.applyOp("/node/image", about.toString()) } catch (_: Exception) { false }
                    if (applied) edited()
                } else lastError = "a peer's picture could not be stored"
                return
            }
            val applied = try { Native.applyOp(path, body.toString()) } catch (_: Exception) { false }
            if (applied) edited()
        }

        /** A member's change reached the open map: the app marks it changed, then the screen follows. */
        private fun edited() { main.post { onRemoteEdit?.invoke() }; fireChanged() }

        /** User-facing text for a hub error code. */
        private fun friendlyError(code: String, raw: String): String = when (code) {
            "expired" -> "This free session has ended (7-minute limit). Start a new one or upgrade."
            "session_full" -> "This session is full (free tier = 3 collaborators). Upgrade for more."
            "bad_key" -> "That collaboration key wasn't recognised."
            "forbidden" -> "You don't have access to this room."
            else -> raw.ifBlank { "Collaboration error: $code" }
        }
    }
}
