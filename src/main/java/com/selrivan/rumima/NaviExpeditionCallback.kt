package com.selrivan.rumima

/** Expedition status picker: writes the picked status for the given mode onto the node. */
class NaviExpeditionCallback(
    private val activity: MainActivity,
    private val node: Long,
    private val m: String,
    private val mode: String
) : (String) -> Unit {
    override fun invoke(s: String) {
        activity.naviApply(
            node,
            "v1 expedition mode=$m status=$s",
            "$mode is $s"
        )
    }
}
