package com.selrivan.rumima

class PromptNewFolderToken(
    private val activity: MainActivity,
    private val name: String,
    private val parent: String,
    private val pickFolder: Boolean,
    private val newPath: String
) : (String) -> Unit {
    override fun invoke(tok: String) {
        val a = activity
        val name = name
        val parent = parent
        val pickFolder = pickFolder
        val newPath = newPath
        a.setInfo("☁ Creating $name…")
        // newPath is built by the caller; name is used only in the messages.
        Dropbox.createFolder(tok, newPath,
            PromptNewFolderCreated(a, name, parent, pickFolder),
            PromptNewFolderFailed(a, parent, pickFolder))
    }
}
