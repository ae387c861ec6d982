/*
 * Checks MainActivity at launch: opening the most recent map, selecting rows by tap, toggling the
 * panel, and the tester build's badge and Pro state once the test period has ended. Maps are built
 * and saved through Native before the activity exists, so setup opens them the way a user would
 * see them.
 */
package com.selrivan.rumima

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A DOWN and an UP 50 ms apart at x 20 count as a tap on v at height y.
     */
    private fun tap(v: View, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, y, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20f, y, 0))
    }

    @Test fun startsWithTheRecentMapAndTapSelectsARow() {
        val app = RuntimeEnvironment.getApplication()
        Native.configInit(app.filesDir.absolutePath)
        val root = Native.newMap("1")
        Native.setTitle(root, "Trip")
        val a = Native.addChild(root).also { Native.setTitle(it, "Tent") }
        val b = Native.addChild(root).also { Native.setTitle(it, "Stove") }
        val file = File(LocalStore.dir(app), "trip.rmmx")
        assertEquals("", Native.save(file.absolutePath))
        // Replacing Native's map shows that the activity really loads trip.rmmx at launch.
        Native.newMap("2")
        RecentMaps.add(app, file.name, "local", file.absolutePath)

        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertTrue(act.titleView.text.toString().contains("Trip"))
        assertEquals("Opened trip.rmmx", act.infoView.text.toString())
        // Opening a map selects its root.
        assertEquals(Native.root(), act.selected)

        // With 32 dp rows, 2.5 rows is the middle of the third row, Stove, and 1.5 rows the middle
        // of the second, Tent; the rows follow pre-order with the root first.
        val rowH = 32f * act.resources.displayMetrics.density
        tap(act.mapView, rowH * 2.5f)
        assertEquals(b, act.selected)
        tap(act.mapView, rowH * 1.5f)
        assertEquals(a, act.selected)
    }

    @Test fun panelButtonShowsAndHidesThePanel() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no recent map, the activity starts a new one.
        assertEquals("New map", act.infoView.text.toString())
        val toggle = allViews(act.window.decorView).filterIsInstance<Button>().first { it.text == "☰" }
        assertEquals(View.GONE, act.panel.visibility)
        toggle.performClick()
        assertEquals(View.VISIBLE, act.panel.visibility)
        toggle.performClick()
        assertEquals(View.GONE, act.panel.visibility)
    }

    /** Tester alone reads Robolectric's clock here, which the test sets 60 days before the build. */
    @Config(instrumentedPackages = ["com.selrivan.rumima.Tester"])
    @Test fun aClockSetBeforeTheTesterBuildCountsAsEnded() {
        // This sets the clock 60 days of milliseconds before the build time, and a clock earlier
        // than the build must count as ended rather than as days left.
        SystemClock.setCurrentTimeMillis(BuildConfig.TESTER_BUILT_AT - 60 * 86_400_000L)
        Pro.load(RuntimeEnvironment.getApplication())
        assertEquals("🔒 Free · test ended" to false, Pro.badge() to Pro.isPro)
    }

    /**
     * The badge reads ended and daysLeft is 0 without any clock being set, and tapping the badge
     * explains when the test ended.
     */
    @Test fun endedTesterBuildRunsAsFree() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("🔒 Free · test ended", act.badgeView.text.toString())
        assertTrue(Tester.expired(act))
        assertEquals(0L, Tester.daysLeft(act))
        act.badgeView.performClick()
        idle()
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        val msg = shadowOf(dialog).message.toString()
        assertTrue(msg, msg.startsWith("🔒 Free · test ended") && msg.contains("The test ended on"))
    }
}
