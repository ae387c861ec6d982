package com.selrivan.rumima

/* report the automatic reload and clear the root alert */
internal class MainActivityCheckExternalChangeReloaded(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = activity.run {
        setInfo("🔄 Auto-reloaded — the map changed on another device")
        // The reload cleared the pending change, so the root alert is switched off.
        setRootAlert(false)
    }
}
