/*
 * Marks the node as a caution hazard at a picked location.
 */
package com.selrivan.rumima

class NaviHazardCallback(
    private val activity: MainActivity,
    private val node: Long
) : (Double?, Double?, Double?) -> Unit {
    override fun invoke(lat: Double?, lon: Double?, ele: Double?) {
        // Coordinates are added only when both lat and lon are set, and elevation is never used.
        activity.naviApply(
            node,
            "v1 hazard severity=caution" + (if (lat != null && lon != null) " lat=$lat lon=$lon" else ""),
            "This is now a hazard"
        )
    }
}
