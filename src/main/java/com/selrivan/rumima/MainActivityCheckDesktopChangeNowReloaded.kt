package com.selrivan.rumima

/** Announces that the map was reloaded after a change elsewhere. */
internal class MainActivityCheckDesktopChangeNowReloaded(
    private val activity: MainActivity,
) : () -> Unit {
    /**
     * The loud variant is used so the user notices the map changed under them.
     */
    override fun invoke() = activity.setInfoLoud("🔄 Reloaded — the map changed elsewhere")
}
