package com.selrivan.rumima

object MimaFilenameLine : (String) -> String {

    override fun invoke(l: String): String {
        // Trims whitespace on both ends; inner spacing is kept.
        return l.trim()
    }
}
