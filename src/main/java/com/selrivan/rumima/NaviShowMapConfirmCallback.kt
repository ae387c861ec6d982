/*
 * Reads the LongRef written by the pick callback. A negative value counts as no pick and leaves
 * both the selection and the map untouched.
 */
package com.selrivan.rumima

import kotlin.jvm.internal.Ref

/** Selects and centres the picked node, if one was picked. */
class NaviShowMapConfirmCallback(
    private val picked: Ref.LongRef,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        if (picked.element >= 0L) {
            activity.selected = picked.element
            activity.refresh()
            activity.mapView.centerOn(picked.element)
        }
    }
}
