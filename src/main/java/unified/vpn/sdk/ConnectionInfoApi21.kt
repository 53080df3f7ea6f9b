/*
 * Extends the NetworkInfo-based connection snapshot with the Android Network and its capabilities.
 * Two snapshots of this type compare equal only when the base state, the network and three chosen
 * capabilities all match. hashCode adds the network's hash to the base hash, and toString reports
 * both the network and its capabilities.
 */
package unified.vpn.sdk

import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo

class ConnectionInfoApi21 constructor(
    private val network: Network?,
    val networkCapabilities: NetworkCapabilities?,
    networkInfo: NetworkInfo?
) : ConnectionInfoCompat(networkInfo) {

    override fun equals(other: Any?): Boolean {
        // Against a plain ConnectionInfoCompat, only the base comparison applies.
        if (other !is ConnectionInfoApi21) {
            return super.equals(other)
        }
        return super.equals(other) && sameNetwork(other) && sameCapabilities(other)
    }

    override fun hashCode(): Int {
        return super.hashCode() + (network?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "ConnectionInfoApi21{, isConnected=" + isConnected +
                ", networkType=" + networkType +
                ", network=" + network +
                ", capabilities=" + networkCapabilities +
                '}'
    }

    /**
     * Compares only the captive-portal, validated and internet flags, so other capability
     * differences are ignored. Two null capabilities match, but exactly one null does not.
     */
    private fun sameCapabilities(api: ConnectionInfoApi21): Boolean {
        val other = api.networkCapabilities
        if (null == networkCapabilities && null == other) {
            return true
        }
        if (null == networkCapabilities || null == other) {
            return false
        }
        for (cap in CAP_CHECK) {
            if (networkCapabilities.hasCapability(cap) != other.hasCapability(cap)) {
                return false
            }
        }
        return true
    }

    /**
     * Both networks must be non-null and equal. Two null networks count as different, so snapshots
     * without a network never equal each other here.
     */
    private fun sameNetwork(api: ConnectionInfoApi21): Boolean {
        if (network == null && api.network != null) {
            return false
        }

        if (network != null && api.network == null) {
            return false
        }
        return network != null && network == api.network
    }

    companion object {
        private val CAP_CHECK = mutableListOf<Int>().apply {
            add(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
            add(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            add(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }
}
