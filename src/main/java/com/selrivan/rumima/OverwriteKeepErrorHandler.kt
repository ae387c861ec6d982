package com.selrivan.rumima

import java.io.File

class OverwriteKeepErrorHandler(
    private val tmp: File,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(msg: String) {
        // Nothing was kept, so no upload starts and the cloud copy is left as it was.
        tmp.delete()
        // Could not fetch their version to keep it — refuse to overwrite
        // so the only copy in the cloud is never destroyed.
        activity.setInfoLoud("⚠ Overwrite CANCELLED — could not download their version " +
            "to keep it ($msg). Overwriting now would destroy the only copy. " +
            "Still queued; try again.")
    }
}
