package com.selrivan.rumima

/** Drops trailing whitespace from a line. */
internal object MainActivityCardHashText : (String) -> CharSequence {
    /**
     * Leading whitespace is kept, so indentation stays in the line.
     */
    override fun invoke(line: String): CharSequence = line.trimEnd()
}
