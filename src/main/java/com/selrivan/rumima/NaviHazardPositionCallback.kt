/*
 * This is the counterpart of the severity picker: the stored severity stays fixed and the picked
 * lat and lon go to naviDialogHz. Elevation is ignored.
 */
package com.selrivan.rumima

/** Repositions a hazard, keeping its severity. */
class NaviHazardPositionCallback(
    private val activity: MainActivity,
    private val node: Long,
    private val sev: String
) : (Double?, Double?, Double?) -> Unit {
    override fun invoke(lat: Double?, lon: Double?, ele: Double?) {
        activity.naviApply(node, MainActivity.naviDialogHz(sev, lat, lon), "hazard position set")
    }
}
