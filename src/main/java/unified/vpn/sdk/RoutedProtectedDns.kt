/*
 * Resolves host names for OkHttp through a DnsNameResolver bound to the VPN router, asking each
 * source's DNS servers in turn.
 */
package unified.vpn.sdk

import java.net.InetAddress
import okhttp3.Dns

class RoutedProtectedDns(
    private val serverSource: List<DnsServerSource>,
    vpnRouter: VpnRouter
) : Dns {

    private val dnsNameResolver = DnsNameResolver(
        vpnRouter, LOGGER
    )

    override fun lookup(hostname: String): List<InetAddress> {
        serverSource.forEach { server ->
            server.provide().forEach { dnsIp ->
                val addresses = dnsNameResolver.lookup(dnsIp, hostname)
                // The first server that yields any address wins; if none do, an empty list is
                // returned.
                if (addresses.isNotEmpty()) {
                    return addresses
                }
            }
        }
        return listOf()
    }

    companion object {
        private val LOGGER = Logger.create("ProtectedDns")
    }
}
