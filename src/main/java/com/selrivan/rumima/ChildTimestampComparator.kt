package com.selrivan.rumima

import java.util.Comparator

// Orders pairs by their first element, the timestamp string.
internal class ChildTimestampComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Strings compare lexically; a non-Pair element throws ClassCastException.
        return compareValues(
            (o1 as Pair<String, String>).first,
            (o2 as Pair<String, String>).first
        )
    }
}
