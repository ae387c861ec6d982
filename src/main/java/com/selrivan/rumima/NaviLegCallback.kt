/*
 * Formats the status as "v1 leg status=<status>" and hands it to naviApply together with a
 * message.
 */
package com.selrivan.rumima

/** Leg status picker: writes the picked leg status onto the node. */
class NaviLegCallback(private val activity: MainActivity, private val node: Long) : (String) -> Unit {
    override fun invoke(status: String) {
        activity.naviApply(node, "v1 leg status=$status", "leg is $status")
    }
}
