package com.selrivan.rumima

/* shorten a long path, keeping its end */
internal object MainActivityCheckDesktopChangeNowShortPath : (String) -> String {
    override fun invoke(v: String): String {
        val base = v.substringAfterLast('/')
        return when {
            // Paths up to 46 characters are kept whole.
            v.length <= 46 -> v
            // A long file name is shown alone; otherwise the last 45 characters are kept, so the
            // result is 46 characters.
            base.length >= 40 -> "…/$base"
            else -> "…" + v.takeLast(45)
        }
    }
}
