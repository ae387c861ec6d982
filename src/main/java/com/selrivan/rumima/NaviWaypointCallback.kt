package com.selrivan.rumima

class NaviWaypointCallback(
    private val activity: MainActivity,
    private val node: Long
) : (Double?, Double?, Double?) -> Unit {
    override fun invoke(la: Double?, lo: Double?, e: Double?) {
        val ne = if (e != null) " ele=$e" else ""
        activity.naviApply(
            node,
            "v1 waypoint lat=$la lon=$lo$ne kind=waypoint",
            "This is now a waypoint"
        )
    }
}
