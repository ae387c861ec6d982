package com.selrivan.rumima

import com.selrivan.rumima.api.ApiResult
import com.selrivan.rumima.storage.StorageDoc
import com.selrivan.rumima.storage.StorageRepository
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// Opens a local document and applies the result on the UI thread.
suspend fun MainActivity.openDocumentOnUi(doc: StorageDoc, name: String) {
    // The open runs in the suspending caller; only the result is applied on the UI thread, because
    // views are touched there.
    // An encrypted map asks for its password first (again after a wrong one) and opens as a plain one does.
    val res = if (!Native.isEncrypted(doc.file.absolutePath)) StorageRepository.open(doc)
        else suspendCoroutine { done -> runOnUiThread { openLocalRmmxWithPassword(doc.file.absolutePath) { done.resume(ApiResult.Ok) } } }
    runOnUiThread {
        if (res is ApiResult.Ok) {
            currentFile = name
            currentUri = null
            // Clearing cloudPath unlinks the map from any earlier Dropbox copy, so later saves
            // stay local.
            cloudPath = null
            selectRoot()
            refresh()
            clearDirty()
            selectStorage(MainActivity.StorageMode.LOCAL)
            RecentMaps.add(this, name, "local",
                File(mimas, name).absolutePath)
        } else if (res is ApiResult.Err) {
            setInfo(res.message)
        }
    }
}
