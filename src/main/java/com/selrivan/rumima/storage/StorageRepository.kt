/*
 * Opens a map file in local storage by passing its absolute path to the native core. A blank
 * return means success; any other text is the core's error.
 */
package com.selrivan.rumima.storage

import com.selrivan.rumima.Native
import com.selrivan.rumima.api.ApiResult
import java.io.File

/** A map document in local storage. */
data class StorageDoc(val file: File)

object StorageRepository {
    /** Loads the map file into the core; the open map stays as it was on failure. */
    suspend fun open(doc: StorageDoc): ApiResult {
        val err = Native.load(doc.file.absolutePath)
        // An error text of "ERR: bad header" becomes "Could not open trip.rmmx: bad header".
        return if (err.isBlank()) ApiResult.Ok
        else ApiResult.Err("Could not open ${doc.file.name}: ${err.removePrefix("ERR:").trim()}")
    }
}
