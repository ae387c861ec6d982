/*
 * Trims whitespace from both ends of the line and returns the result.
 */
package com.selrivan.rumima

object MimaFilenameLine : (String) -> String {

    override fun invoke(line: String): String {
        return line.trim()
    }
}
