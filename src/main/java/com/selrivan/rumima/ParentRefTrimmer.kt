package com.selrivan.rumima

// Strips leading whitespace from a line.
object ParentRefTrimmer : (String) -> String {
    override fun invoke(text: String): String {
        // Only leading whitespace goes; trailing text is kept.
        return text.trimStart()
    }
}
