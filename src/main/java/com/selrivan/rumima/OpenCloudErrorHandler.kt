/*
 * When a cloud download fails, deletes the cache file, shows the error in the info line and
 * repeats it in a long toast.
 */
package com.selrivan.rumima

import android.widget.Toast
import java.io.File

// Handler for the download error path.
class OpenCloudErrorHandler(
    private val tmp: File,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(err: String) {
        tmp.delete()
        activity.setInfo("☁ $err")
        Toast.makeText(activity, "Dropbox download failed: $err", Toast.LENGTH_LONG).show()
    }
}
