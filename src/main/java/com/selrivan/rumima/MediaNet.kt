package com.selrivan.rumima

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

// Picks the network for media uploads to Dropbox: Wi-Fi or ethernet, and
// cellular only when the user has allowed it in the settings.
object MediaNet {
    const val SETTING = "media_upload_cellular"

    fun cellularAllowed(): Boolean {
        // Any failure reading the setting counts as empty, so cellular is not allowed.
        val v = runCatching { Native.configGet(SETTING) }.getOrDefault("")
        // Only exactly "1" or "true" enable it; "TRUE" or "yes" do not.
        return v == "1" || v == "true"
    }

    private fun cm(ctx: Context) =
        ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun isWifi(c: NetworkCapabilities?) =
        c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))

    // The default network if it is Wi-Fi or ethernet, else the first
    // validated Wi-Fi-or-ethernet network, or null.
    fun wifiNetwork(ctx: Context): Network? {
        val m = cm(ctx)
        // The default network needs no validated check, unlike the fallback scan below.
        m.activeNetwork?.let { if (isWifi(m.getNetworkCapabilities(it))) return it }
        for (n in m.allNetworks) {
            val caps = m.getNetworkCapabilities(n)
            // isWifi returned false for null, so caps is non-null here; fallback networks must
            // also be validated.
            if (isWifi(caps) && caps!!.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return n
        }
        return null
    }

    // True when there is an allowed network to upload over.
    fun mayUpload(ctx: Context): Boolean =
        wifiNetwork(ctx) != null ||
            (cellularAllowed() && cm(ctx).activeNetwork != null)

    // The network to pin a Dropbox upload to; throws UploadPaused when no
    // allowed network is available.
    @Throws(UploadPaused::class)
    fun uploadNetwork(ctx: Context): Network =
        wifiNetwork(ctx)
            ?: if (cellularAllowed()) cm(ctx).activeNetwork ?: throw UploadPaused("waiting for Wi-Fi")
            else throw UploadPaused("waiting for Wi-Fi")

    // The NetGate a media upload receives: it resolves the upload network
    // each time it is asked.
    fun gate(ctx: Context): Dropbox.NetGate {
        val app = ctx.applicationContext
        // Holds the application context, not the activity; the network is resolved on each
        // request, so it follows network changes.
        return object : Dropbox.NetGate { override fun network() = uploadNetwork(app!!) }
    }
}
