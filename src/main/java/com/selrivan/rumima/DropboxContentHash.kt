/*
 * Computes a file's content hash as hex: each 4 MiB block is hashed with SHA-256, and those block
 * digests, in file order, are hashed again. A 10 MiB file gives blocks of 4, 4 and 2 MiB, so 96
 * digest bytes feed the outer hash.
 */
package com.selrivan.rumima

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

// Dropbox's content_hash: SHA-256 over the concatenated SHA-256 digests of each 4 MiB block,
// as lower-case hex.
object DropboxContentHash {
    private const val BLOCK = 4 * 1024 * 1024

    fun of(file: File): String {
        val all = MessageDigest.getInstance("SHA-256")
        val block = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(BLOCK)
        FileInputStream(file).use { input ->
            while (true) {
                // Fill a whole block; only the last one may be short.
                var n = 0
                // A single read may return fewer bytes than asked, so reading repeats until the
                // block is full or the stream ends.
                while (n < BLOCK) {
                    val r = input.read(buf, n, BLOCK - n)
                    if (r < 0) break
                    n += r
                }
                // Reached when the file is empty or its length is an exact multiple of BLOCK; in
                // both cases nothing more is hashed.
                if (n == 0) break
                block.update(buf, 0, n)
                // digest() also resets the block hasher, so the same instance starts clean for the
                // next block.
                all.update(block.digest())
                if (n < BLOCK) break
            }
        }
        // Each byte becomes two hex digits, giving 64 characters.
        return all.digest().joinToString("") { "%02x".format(it) }
    }
}
