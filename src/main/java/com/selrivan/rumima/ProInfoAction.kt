/*
 * No-argument action that opens the activity's pro info dialog.
 */
package com.selrivan.rumima

class ProInfoAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() = activity.proInfoDialog()
}
