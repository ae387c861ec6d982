package com.selrivan.rumima

/* renders one image source as an HTML img tag followed by a line break */
internal object MainActivityBackWithImagesImg : (String) -> CharSequence {
    /**
     * The source is inserted as is, without escaping quotes.
     */
    override fun invoke(src: String): CharSequence = "<img src=\"$src\"><br>"
}
