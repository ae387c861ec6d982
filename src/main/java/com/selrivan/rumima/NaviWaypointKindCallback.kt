/*
 * Passes the stored position and the picked kind to naviDialogWp and reports the new kind. lat and
 * lon must be non-null, or the call throws before naviApply runs.
 */
package com.selrivan.rumima

/** Waypoint kind picker: rebuilds the waypoint at its current position with the picked kind. */
class NaviWaypointKindCallback(
    private val activity: MainActivity,
    private val node: Long,
    private val lat: Double?,
    private val lon: Double?,
    private val ele: Double?
) : (String) -> Unit {
    override fun invoke(kind: String) {
        activity.naviApply(
            node,
            MainActivity.naviDialogWp(lat!!, lon!!, ele, kind),
            "waypoint is a $kind"
        )
    }
}
