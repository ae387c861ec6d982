/*
 * Failure path for one fetch that deletes the temp file and then reports FAILED, ignoring the
 * message.
 */
package com.selrivan.rumima

import java.io.File

class MirrorOneLinkedFailureCallback(private val tmp: File, private val done: (MainActivity.LinkedOutcome) -> Unit) : (String) -> Unit {
    override fun invoke(err: String) {
        tmp.delete()
        done(MainActivity.LinkedOutcome.FAILED)
    }
}
