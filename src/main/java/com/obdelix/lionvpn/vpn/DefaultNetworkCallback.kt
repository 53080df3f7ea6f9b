/*
 * Keeps the VPN service's underlying network set to the network this callback reports: on
 * availability or a capability change that network is passed in, and on loss null is passed.
 */
package com.obdelix.lionvpn.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class DefaultNetworkCallback(
    private val service: V2RayVpnService,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        service.setUnderlyingNetworks(arrayOf(network))
    }

    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        service.setUnderlyingNetworks(arrayOf(network))
    }

    override fun onLost(network: Network) {
        // With null, the system treats the VPN as using the default network.
        service.setUnderlyingNetworks(null)
    }
}
