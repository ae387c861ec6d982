package com.selrivan.rumima

import java.io.File

/**
 * Upload failure: delete the temp copy and show the error, without clearing the dirty state.
 */
internal class UploadFailure(
    private val tmp: File,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(e: String) {
        tmp.delete()
        activity.setInfo("☁ $e")
    }
}
