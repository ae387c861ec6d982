/*
 * When an upload fails, deletes the temporary file and shows the error text.
 */
package com.selrivan.rumima

import java.io.File

internal class UploadFailedCallback(private val tmp: File, private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(e: String) { tmp.delete(); activity.setInfo("☁ $e") }
}
