package com.selrivan.rumima

/* last ten characters of a value, or "-" when there is none */
internal object MainActivityCheckDesktopChangeNowShortName : (String?) -> String {
    /**
     * Values of ten or fewer characters come back whole; only null gives "-".
     */
    override fun invoke(value: String?): String = value?.takeLast(10) ?: "-"
}
