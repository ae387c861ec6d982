package com.selrivan.rumima.stubs

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.URL
import java.net.URLConnection

/**
 * Stand-in for the device's per-network routing under Robolectric (registered in
 * robolectric.properties): a connection opened on a Network goes out over the JVM's own stack,
 * since Android's network-bound DNS and sockets do not exist there.
 */
@Implements(Network::class)
class ShadowNetworkRoute : ShadowNetwork() {
    /**
     * Unlike Android, the connection is not bound to this Network.
     */
    @Implementation
    fun openConnection(url: URL): URLConnection = url.openConnection()
}
