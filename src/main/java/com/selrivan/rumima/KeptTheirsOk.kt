package com.selrivan.rumima

// After our upload succeeds, reports where their version was kept.
class KeptTheirsOk(
    private val onOk: (Dropbox.Meta) -> Unit,
    private val activity: MainActivity,
    private val kept: String
) : (Dropbox.Meta) -> Unit {
    override fun invoke(meta: Dropbox.Meta) {
        // The caller's success handler runs first, then the loud notice shows the path where their
        // version was kept.
        onOk(meta)
        activity.setInfoLoud("☁ Overwrote the cloud copy. Theirs is recoverable at:\n$kept")
    }
}
