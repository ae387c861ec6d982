/*
 * Sorts map entries by their Collab.Peer value's name; any other element type fails the cast.
 */
package com.selrivan.rumima

class CollabSessionComparator : Comparator<Any> {

    override fun compare(a: Any, b: Any): Int = compareValues(
        (a as Map.Entry<*, Collab.Peer>).value.name,
        (b as Map.Entry<*, Collab.Peer>).value.name
    )
}
