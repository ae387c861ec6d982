/*
 * After a successful download, opens the cached file with the password-aware opener; its callback
 * runs OpenCloudOpened with the entry, the file, the metadata and the token.
 */
package com.selrivan.rumima

import java.io.File

// Handler for the successful download path.
class OpenCloudMetaHandler(
    private val activity: MainActivity,
    private val tmp: File,
    private val entry: Dropbox.Entry,
    private val token: String
) : (Dropbox.Meta) -> Unit {
    override fun invoke(meta: Dropbox.Meta) {
        activity.openLocalRmmxWithPassword(tmp.absolutePath) { OpenCloudOpened(activity, entry, tmp, meta, token).invoke() }
    }
}
