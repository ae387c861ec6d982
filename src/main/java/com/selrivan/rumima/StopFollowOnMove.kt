package com.selrivan.rumima

// A view move by the user while following someone stops following.
internal class StopFollowOnMove(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        // Report only when following was active, so ordinary moves stay silent.
        if (Collab.follow != null) {
            Collab.follow = null
            activity.setInfo("👁 Stopped following — you moved the view")
        }
    }
}
