/*
 * Checks the cloud rows of the recent list against Dropbox one at a time, counting blank revisions
 * as gone and the rest as present. Each callback starts the next request, so requests never
 * overlap.
 */
package com.selrivan.rumima

import kotlin.jvm.internal.Ref

internal class VerifyRecentList(
    private val cloudRows: List<MainActivity.RecentRow>,
    private val goneLocal: List<MainActivity.RecentRow>,
    private val activity: MainActivity,
    private val rows: List<MainActivity.RecentRow>,
    private val okLocal: Int
) : (String) -> Unit {
    override fun invoke(token: String) {
        val gone = ArrayList<MainActivity.RecentRow>(); val okCount = Ref.IntRef()
        fun check(i: Int) {
            // With an empty cloudRows list, the report runs at once with zero checked and nothing
            // gone.
            if (i >= cloudRows.size) { MainActivity.verifyRecentListReport(goneLocal, activity, rows, okLocal, cloudRows, okCount.element, gone, true); return }
            val r = cloudRows[i]
            Dropbox.meta(token, r.cloudPath!!,
                { m -> if (m.rev.isBlank()) gone.add(r) else okCount.element++; check(i + 1) },
                { check(i + 1) })   // a transient failure isn't "gone" — skip it, don't report it missing
        }
        check(0)
    }
}
