/*
 * Sort key that puts folders first, because false sorts before true.
 */
package com.selrivan.rumima

object ListLocalDirFoldersFirst : (Dropbox.Node) -> Comparable<*> {

    override fun invoke(n: Dropbox.Node): Comparable<*> {
        return !n.isFolder
    }
}
