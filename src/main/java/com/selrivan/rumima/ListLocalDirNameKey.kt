/*
 * Case-insensitive sort key built from the lowercase name.
 */
package com.selrivan.rumima

object ListLocalDirNameKey : (Dropbox.Node) -> Comparable<*> {

    override fun invoke(n: Dropbox.Node): Comparable<*> {
        return n.name.lowercase()
    }
}
