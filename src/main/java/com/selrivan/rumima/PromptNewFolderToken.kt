/*
 * Given a token, shows progress and creates the folder at newPath; PromptNewFolderCreated or
 * PromptNewFolderFailed then handles the outcome and reopens the browser at parent.
 */
package com.selrivan.rumima

class PromptNewFolderToken(
    private val activity: MainActivity,
    private val name: String,
    private val parent: String,
    private val pickFolder: Boolean,
    private val newPath: String
) : (String) -> Unit {
    override fun invoke(tok: String) {
        activity.setInfo("☁ Creating $name…")
        Dropbox.createFolder(tok, newPath,
            PromptNewFolderCreated(activity, name, parent, pickFolder),
            PromptNewFolderFailed(activity, parent, pickFolder))
    }
}
