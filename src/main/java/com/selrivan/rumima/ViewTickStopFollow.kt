/*
 * Ends follow mode when the user moves the view, and shows a message only if following was active.
 */
package com.selrivan.rumima

internal class ViewTickStopFollow(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (Collab.follow != null) {
            Collab.follow = null
            activity.setInfo("👁 Stopped following — you moved the view")
        }
    }
}
