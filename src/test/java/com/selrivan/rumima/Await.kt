/*
 * Test helpers that drive Robolectric's paused main looper while app work finishes on other
 * threads, plus a walk over a view tree.
 */
package com.selrivan.rumima

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs what is due on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds: the app's callbacks arrive there from its worker threads. */
fun awaitMain(done: () -> Boolean) {
    // Gives up after 30 seconds of real time; check then throws IllegalStateException("timed
    // out").
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        idle()
        // The short sleep lets worker threads post their callbacks before the next idle.
        Thread.sleep(5)
    }
}

/** Calls [start] with a callback and waits on the main looper for its value. */
fun <T> result(start: ((T) -> Unit) -> Unit): T {
    // Only the first value is returned; any later callback value is added but ignored.
    val box = ArrayList<T>(1)
    start { box.add(it) }
    awaitMain { box.isNotEmpty() }
    return box[0]
}

/** [v] and every view below it. */
fun allViews(v: android.view.View): List<android.view.View> =
    listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())
