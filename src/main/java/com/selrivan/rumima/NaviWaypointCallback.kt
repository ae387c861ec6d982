/*
 * Turns a picked location into a plain waypoint line, and elevation is added only when it is
 * known.
 */
package com.selrivan.rumima

class NaviWaypointCallback(
    private val activity: MainActivity,
    private val node: Long
) : (Double?, Double?, Double?) -> Unit {
    override fun invoke(lat: Double?, lon: Double?, ele: Double?) {
        val eleText = if (ele != null) " ele=$ele" else ""
        // For example, lat 1.5 and lon 2.0 with no elevation give "v1 waypoint lat=1.5 lon=2.0
        // kind=waypoint".
        activity.naviApply(
            node,
            "v1 waypoint lat=$lat lon=$lon$eleText kind=waypoint",
            "This is now a waypoint"
        )
    }
}
