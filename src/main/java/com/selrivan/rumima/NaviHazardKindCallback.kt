/*
 * Keeps the stored lat and lon and lets naviDialogHz build the hazard line for the picked
 * severity. naviApply then writes that line with a short message.
 */
package com.selrivan.rumima

/** Hazard severity picker: rebuilds the hazard at its current position with the picked value. */
class NaviHazardKindCallback(
    private val activity: MainActivity,
    private val node: Long,
    private val lat: Double?,
    private val lon: Double?
) : (String) -> Unit {
    override fun invoke(severity: String) {
        activity.naviApply(node, MainActivity.naviDialogHz(severity, lat, lon), "hazard is $severity")
    }
}
