/*
 * Passes the picked coordinates and the stored kind to naviDialogWp. Both lat and lon are
 * required, and a null one throws NullPointerException before naviApply runs.
 */
package com.selrivan.rumima

/** Moves a waypoint to the picked coordinates, keeping its kind. */
class NaviMoveWaypointCallback(
    private val activity: MainActivity,
    private val node: Long,
    private val kind: String
) : (Double?, Double?, Double?) -> Unit {
    override fun invoke(lat: Double?, lon: Double?, ele: Double?) {
        activity.naviApply(node, MainActivity.naviDialogWp(lat!!, lon!!, ele, kind), "waypoint moved")
    }
}
