/*
 * Provides the system DHCP DNS list, read once on first use and cached; any failure yields an
 * empty list.
 */
package unified.vpn.sdk

import android.content.Context
import java.net.InetAddress

class SystemDnsServerSource(private val context: Context) : DnsServerSource {

    private val systemDns: List<InetAddress> by lazy {
        runCatching {
            SystemDnsConfig(context).read()
        }.getOrDefault(listOf())
    }

    override fun provide(): List<InetAddress> {
        return systemDns
    }
}
