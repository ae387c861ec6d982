/*
 * Predicate over node and target ids that leaves the whole move check to Native.
 */
package com.selrivan.rumima

/** Asks the native side whether a node may be moved under the given parent. */
object CanReparentFilter : (Long, Long) -> Boolean {
    override fun invoke(node: Long, target: Long): Boolean = Native.canReparent(node, target)
}
