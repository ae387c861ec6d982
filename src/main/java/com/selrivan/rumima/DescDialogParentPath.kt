/*
 * Strips leading whitespace from the path; trailing whitespace is kept.
 */
package com.selrivan.rumima

object DescDialogParentPath : (String) -> String {

    override fun invoke(path: String): String {
        return path.trimStart()
    }
}
