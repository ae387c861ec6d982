/*
 * WebView client that serves file URLs itself and sends web links to an outside app. A request for
 * an existing regular file is answered with a stream of that file, labelled with an image MIME
 * type chosen from its extension. Every other request falls back to the default handling. Taps on
 * http or https links are handed to an ACTION_VIEW intent.
 */
package com.selrivan.rumima

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.File
import java.io.FileInputStream

class LocalFileWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        if (uri != null && uri.scheme == "file") {
            val path = uri.path ?: return null
            val file = File(path)
            if (file.exists() && file.isFile) {
                val ext = file.extension.lowercase()
                // Any other extension, or none, is labelled image/jpeg, so photo.PNG becomes
                // image/png but notes.txt is served as image/jpeg.
                val mime = when (ext) {
                    "png" -> "image/png"
                    "gif" -> "image/gif"
                    "webp" -> "image/webp"
                    else -> "image/jpeg"
                }
                // If opening the stream throws, null is returned, which is the same result as a
                // default load.
                return try {
                    WebResourceResponse(mime, null, FileInputStream(file))
                } catch (e: Exception) {
                    null
                }
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        if (uri != null && (uri.scheme == "http" || uri.scheme == "https")) {
            return try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                true
            } catch (e: Exception) {
                false
            }
        }
        return false
    }
}
