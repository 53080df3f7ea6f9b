/*
 * Describes the device's current non-VPN connection as a ConnectionInfo. getNetworkInfo reads the
 * active NetworkInfo and then picks a network through getActiveNetwork, which keeps connected
 * networks that are not VPN transports and ranks Wi-Fi first. It wraps that network with its
 * capabilities and the NetworkInfo. If choosing the network or reading its capabilities throws,
 * the error is logged and only the NetworkInfo is wrapped. If reading the NetworkInfo throws, the
 * result wraps null.
 */
package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.util.LinkedList

object NetworkInformation {
    private val LOGGER = Logger.create("NetworkInformation")

    @SuppressLint("MissingPermission")
    fun getNetworkInfo(context: Context): ConnectionInfo {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return try {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            try {
                val network = getActiveNetwork(connectivityManager)
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                ConnectionInfoApi21(network, capabilities, activeNetworkInfo)
            } catch (th: Throwable) {
                LOGGER.error(th, "getNetworkInfo")
                ConnectionInfoCompat(activeNetworkInfo)
            }
        } catch (e: Throwable) {
            // Reached when activeNetworkInfo itself throws, so no connection details are
            // available.
            ConnectionInfoCompat(null)
        }
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    private fun getActiveNetwork(manager: ConnectivityManager): Network? {
        val activeNetworks = LinkedList<Network>()
        val allNetworks = manager.allNetworks
        val currentNetwork: Network?
        for (network in allNetworks) {
            val networkInfo: NetworkInfo? = manager.getNetworkInfo(network)
            val networkCapabilities: NetworkCapabilities? = manager.getNetworkCapabilities(network)
            // A connected network with null capabilities is still kept, because it can't be shown
            // to be a VPN.
            if (networkInfo != null
                && networkInfo.isConnected
                && (networkCapabilities == null
                        || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {
                activeNetworks.add(network)
            }
        }
        currentNetwork = if (activeNetworks.isNotEmpty()) {
            // The sort runs in ascending priority, and sortWith is stable, so networks of equal
            // priority keep the order of allNetworks.
            activeNetworks.sortWith { o1, o2 ->
                networkPriority(
                    manager,
                    o1
                ) - networkPriority(manager, o2)
            }
            activeNetworks[0]
        } else {
            // With no connected non-VPN network, the capabilities lookup in getNetworkInfo gets a
            // null network.
            null
        }
        return currentNetwork
    }

    // Wi-Fi networks get 0, all others 1, so Wi-Fi sorts first
    @SuppressLint("MissingPermission")
    private fun networkPriority(manager: ConnectivityManager, network: Network): Int {
        var priority = 0
        val networkInfo: NetworkInfo? = manager.getNetworkInfo(network)
        if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
            priority++
        }
        // Wi-Fi: 1 xor 1 = 0; any other type, or a missing NetworkInfo: 0 xor 1 = 1.
        return priority xor 1
    }
}
