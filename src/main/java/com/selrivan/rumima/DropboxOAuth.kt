/*
 * Stores an OAuth access token and its expiry time in private preferences and decides whether that
 * token is still usable. revoke first gathers the manually set token and the cached one, then
 * clears both from the device, then asks Dropbox to revoke each one on the IO dispatcher, ignoring
 * failures.
 */
package com.selrivan.rumima

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The OAuth side of the Dropbox login: an access token with its expiry, kept in prefs.
 * The sign-in itself (browser flow, refresh) is not part of the app.
 */
object DropboxOAuth {
    private const val PREFS = "rumima_dropbox_oauth"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_EXPIRES = "expires_at"
    // A token this close to its expiry counts as expired, so a request does not die midway.
    private const val MARGIN_MS = 60_000L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // The cached access token while it is still valid, else null.
    fun cachedAccessToken(ctx: Context): String? {
        val p = prefs(ctx)
        // A missing or blank token returns null before the expiry is read.
        val t = p.getString(KEY_ACCESS, null)?.takeIf { it.isNotBlank() } ?: return null
        // The token counts as valid only until MARGIN_MS before expires_at: with expires_at
        // 100_000 it is returned while the clock reads below 40_000. A missing expiry reads as 0,
        // so the token is not returned.
        return t.takeIf { System.currentTimeMillis() < p.getLong(KEY_EXPIRES, 0L) - MARGIN_MS }
    }

    fun isConnected(ctx: Context): Boolean = validAccessToken(ctx) != null

    // The token requests should use: the manual one, else the cached OAuth one.
    fun validAccessToken(ctx: Context): String? = Dropbox.token(ctx)

    // Revokes the tokens at Dropbox (best effort) and forgets them here.
    suspend fun revoke(ctx: Context) {
        // The tokens are collected before anything is cleared, because they cannot be read
        // afterwards; distinct keeps the same token from being revoked twice.
        val tokens = listOfNotNull(Dropbox.token(ctx), cachedAccessToken(ctx)).distinct()
        // Local copies are dropped before any network call, so the device forgets them even when
        // every revoke request fails.
        Dropbox.clearToken(ctx)
        prefs(ctx).edit().remove(KEY_ACCESS).remove(KEY_EXPIRES).apply()
        withContext(Dispatchers.IO) {
            // Each token has its own runCatching, so one failed request does not stop the rest.
            for (t in tokens) runCatching {
                val c = Dropbox.conn("https://api.dropboxapi.com/2/auth/token/revoke", t)
                c.doOutput = true
                c.setFixedLengthStreamingMode(0)
                // The request has an empty body; reading responseCode makes it complete, and
                // disconnect runs even if that throws.
                try { c.outputStream.close(); c.responseCode } finally { c.disconnect() }
            }
        }
    }
}
