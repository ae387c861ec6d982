/*
 * Leaves a path of up to 46 characters as it is. A longer path becomes an ellipsis plus its file
 * name if that name has 40 or more characters, otherwise an ellipsis plus its last 45 characters.
 */
package com.selrivan.rumima

/* shorten a long path, keeping its end */
internal object MainActivityCheckDesktopChangeNowShortPath : (String) -> String {
    override fun invoke(path: String): String {
        val base = path.substringAfterLast('/')
        return when {
            path.length <= 46 -> path
            base.length >= 40 -> "…/$base"
            else -> "…" + path.takeLast(45)
        }
    }
}
