package com.selrivan.rumima

object GpsStampOfLine : (String) -> String {

    /**
     * Trims whitespace on both ends; inner spacing is kept.
     */
    override fun invoke(l: String): String {
        return l.trim()
    }
}
