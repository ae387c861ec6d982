package com.selrivan.rumima

class NaviHazardCallback(
    private val activity: MainActivity,
    private val node: Long
) : (Double?, Double?, Double?) -> Unit {
    override fun invoke(la: Double?, lo: Double?, e: Double?) {
        activity.naviApply(
            node,
            "v1 hazard severity=caution" + (if (la != null && lo != null) " lat=$la lon=$lo" else ""),
            "This is now a hazard"
        )
    }
}
