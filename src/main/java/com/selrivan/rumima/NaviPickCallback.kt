/*
 * Stores each picked node id in a shared LongRef that the later confirm step reads.
 */
package com.selrivan.rumima

import kotlin.jvm.internal.Ref

/** Remembers the node picked on the map. */
class NaviPickCallback(private val picked: Ref.LongRef) : (Long) -> Unit {
    override fun invoke(node: Long) {
        picked.element = node
    }
}
