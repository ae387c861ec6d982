package com.selrivan.rumima

import java.text.DateFormat
import java.util.Date

// Formats epoch seconds as a medium-length local date.
internal object TesterDateFormat : (Long) -> String {
    override fun invoke(epochSec: Long): String {
        // Date takes milliseconds: 1_700_000_000 s becomes 1_700_000_000_000 ms.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(epochSec * 1000L))
    }
}
