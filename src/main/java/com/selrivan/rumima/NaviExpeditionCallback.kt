/*
 * Turns a picked status into a v1 expedition line for naviApply. For example, modeId "a" with
 * status "open" gives "v1 expedition mode=a status=open".
 */
package com.selrivan.rumima

/** Expedition status picker: writes the picked status for the given mode onto the node. */
class NaviExpeditionCallback(
    private val activity: MainActivity,
    private val node: Long,
    private val modeId: String,
    private val modeLabel: String
) : (String) -> Unit {
    override fun invoke(status: String) {
        activity.naviApply(
            node,
            "v1 expedition mode=$modeId status=$status",
            "$modeLabel is $status"
        )
    }
}
