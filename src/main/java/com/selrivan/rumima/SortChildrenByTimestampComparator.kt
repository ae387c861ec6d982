/*
 * Orders pairs by their String first element only; the second values are never compared.
 */
package com.selrivan.rumima

class SortChildrenByTimestampComparator : Comparator<Pair<String, Any>> {
    override fun compare(a: Pair<String, Any>, b: Pair<String, Any>) = compareValues(a.first, b.first)
}
