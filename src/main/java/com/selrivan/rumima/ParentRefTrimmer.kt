package com.selrivan.rumima

// Strips leading whitespace from a line.
object ParentRefTrimmer : (String) -> String {
    override fun invoke(text: String): String {
        val t = text
        // Only leading whitespace goes; trailing text is kept.
        val x = t.trimStart()
        return x
    }
}
