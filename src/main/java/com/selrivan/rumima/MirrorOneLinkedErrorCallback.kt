/*
 * Error path that reports FAILED for one fetch and ignores the message.
 */
package com.selrivan.rumima

class MirrorOneLinkedErrorCallback(private val done: (MainActivity.LinkedOutcome) -> Unit) : (String) -> Unit {
    override fun invoke(err: String) = done(MainActivity.LinkedOutcome.FAILED)
}
