/*
 * Draws the map as one text row per visible node and handles scrolling and tapping. The rows come
 * from flattening the core's tree JSON depth first. cx and cy are scroll offsets in unzoomed
 * units, and zoom scales the canvas. Local drags and centerOn send the new view through Collab,
 * while takeView applies a peer's view without sending it. Drawing and hit testing read only rows,
 * so reload must run after the tree changes.
 */
package com.selrivan.rumima

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import org.json.JSONArray
import org.json.JSONObject

/** Icon names used only by the desktop app. */
val DESKTOP_ONLY_ICONS = setOf("rsterm", "claudecode", "ide", "rust",
    "call_function", "folder", "db")

/**
 * The map as an indented outline of Native.treeJson(); folded children stay hidden. Tap selects
 * (and lists the node's links), drag moves.
 */
class MindMapView(private val activity: MainActivity) : View(activity) {
    // links is the node's raw links array, or null when the node has none.
    private class Row(val id: Long, val depth: Int, val title: String, val mark: String, val links: JSONArray?)

    private val dp = resources.displayMetrics.density
    private val rowH = 32f * dp
    private val indent = 20f * dp
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 16f * dp; color = 0xFF212121.toInt() }
    private val pick = Paint().apply { color = 0xFFBBDEFB.toInt() }
    private var rows = emptyList<Row>()

    /** The top-left corner of the visible part of the outline, and its zoom: the view peers see. */
    var cx = 0f
    var cy = 0f
    var zoom = 1f
    private var downX = 0f
    private var downY = 0f
    private var moved = false

    init { setBackgroundColor(Color.WHITE) }

    fun reload() {
        val out = ArrayList<Row>()
        // If parsing or the native call throws, the rows gathered before the error, possibly none,
        // are shown instead of a crash.
        runCatching { flatten(JSONObject(Native.treeJson()), 0, out) }
        rows = out
        invalidate()
    }

    private fun flatten(n: JSONObject, depth: Int, out: MutableList<Row>) {
        val kids = n.optJSONArray("children")
        val folded = n.optBoolean("folded")
        // A leaf gets "•", a folded parent "▸" and an expanded parent "▾".
        val mark = when { kids == null || kids.length() == 0 -> "•"; folded -> "▸"; else -> "▾" }
        // Only the first line of a multi-line title is shown. An empty title still yields one
        // empty line, so first() does not throw.
        out.add(Row(n.optLong("id"), depth, n.optString("title").lineSequence().first(), mark, n.optJSONArray("links")))
        // A folded node's descendants get no rows, so they cannot be drawn, tapped or centred on.
        if (kids != null && !folded) for (i in 0 until kids.length()) flatten(kids.getJSONObject(i), depth + 1, out)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Scaling first puts all later coordinates in unzoomed units, which is why the visible
        // height and width are divided by zoom.
        canvas.scale(zoom, zoom)
        rows.forEachIndexed { i, r ->
            val top = i * rowH - cy
            // Rows entirely above or below the view are skipped. With rowH 64 px and cy 100, row 0
            // spans −100 to −36 and is skipped, while row 1 starts at −36 and is drawn partly.
            if (top + rowH < 0 || top > height / zoom) return@forEachIndexed
            if (r.id == activity.selected) canvas.drawRect(0f, top, width / zoom, top + rowH, pick)
            // x is an 8 dp margin plus one indent per depth level, minus the horizontal scroll;
            // the baseline sits at 70% of the row height.
            canvas.drawText("${r.mark} ${r.title}", 8 * dp + r.depth * indent - cx, top + rowH * 0.7f, text)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; moved = false }
            // A drag starts only once the finger is more than 8 dp from where it went down. After
            // that, every move scrolls.
            MotionEvent.ACTION_MOVE -> if (moved || Math.hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) > 8 * dp) {
                // The scroll runs opposite to the finger and is divided by zoom so the content
                // tracks the finger. At zoom 2, a finger moving up 100 px raises cy by 50.
                // Clamping at 0 stops the view from scrolling above or left of the outline.
                cx = (cx - (e.x - downX) / zoom).coerceAtLeast(0f)
                cy = (cy - (e.y - downY) / zoom).coerceAtLeast(0f)
                // The reference point moves with each step, so the next move is measured from
                // here.
                downX = e.x; downY = e.y; moved = true
                invalidate()
                // Runs on every drag step, just before the new view is broadcast.
                StopFollowOnMove(activity)()
                Collab.sendView(cx, cy, zoom)
            }
            // A tap without a drag picks the row under the finger. At zoom 1 with cy 0 and rowH
            // 32, y 70 gives row 2. A tap below the last row finds nothing and changes nothing.
            MotionEvent.ACTION_UP -> if (!moved) rows.getOrNull(((e.y / zoom + cy) / rowH).toInt())?.let {
                activity.selected = it.id
                invalidate()
                it.links?.let { links -> activity.showLinks(links) }
            }
        }
        // Every event is consumed, so the view keeps receiving the move and up events of its own
        // gesture.
        return true
    }

    /** Takes a followed peer's view (cx, cy, zoom). */
    fun takeView(v: FloatArray) {
        // The values are taken without clamping and are not sent back through Collab, so following
        // a peer does not echo its view.
        cx = v[0]; cy = v[1]; zoom = v[2]
        invalidate()
    }

    /** Scrolls so that the node's row is in the middle of the view. */
    fun centerOn(id: Long) {
        val i = rows.indexOfFirst { it.id == id }
        if (i < 0) return
        // Example: row 10 with rowH 32, height 640 and zoom 1 gives 320 + 16 − 320 = 16. Rows near
        // the top clamp to 0, and a node hidden under a folded parent has no row, so the method
        // returns early.
        cy = (i * rowH + rowH / 2 - height / 2f / zoom).coerceAtLeast(0f)
        invalidate()
        Collab.sendView(cx, cy, zoom)
    }
}
