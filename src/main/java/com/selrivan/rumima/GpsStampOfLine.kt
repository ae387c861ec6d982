/*
 * Returns the line with leading and trailing whitespace removed.
 */
package com.selrivan.rumima

object GpsStampOfLine : (String) -> String {

    override fun invoke(line: String): String {
        return line.trim()
    }
}
