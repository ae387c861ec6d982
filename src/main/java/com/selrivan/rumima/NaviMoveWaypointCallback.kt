package com.selrivan.rumima

/** Moves a waypoint to the picked coordinates, keeping its kind. */
class NaviMoveWaypointCallback(
    private val activity: MainActivity,
    private val node: Long,
    private val wk: String
) : (Double?, Double?, Double?) -> Unit {
    override fun invoke(la: Double?, lo: Double?, e: Double?) {
        activity.naviApply(node, MainActivity.naviDialogWp(la!!, lo!!, e, wk), "waypoint moved")
    }
}
