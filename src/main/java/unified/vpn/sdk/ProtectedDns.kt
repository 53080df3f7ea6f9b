/*
 * Resolves hostnames for OkHttp by asking a list of RoutedProtectedDns delegates in order and
 * returning the first non-empty answer; create builds one delegate over the system DNS servers
 * plus a fixed fallback address.
 */
package unified.vpn.sdk

import android.content.Context
import java.net.InetAddress
import okhttp3.Dns

class ProtectedDns private constructor(
    private val delegates: List<RoutedProtectedDns>
) : Dns {

    @Throws(java.net.UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> {
        val result = mutableListOf<InetAddress>()
        for (delegate in delegates) {
            val addresses = try {
                delegate.lookup(hostname)
            } catch (t: Throwable) {
                // A throwing delegate counts as empty, so the next one is tried; if none answers,
                // an empty list is returned rather than an exception.
                LOGGER.error(t)
                emptyList()
            }
            result.addAll(addresses)
            if (addresses.isNotEmpty()) {
                break
            }
        }
        return result
    }

    companion object {
        private val LOGGER = Logger.create("ProtectedDns")

        @JvmStatic
        fun create(
            context: Context,
            vpnRouter: VpnRouter
        ): ProtectedDns {
            val sources = listOf(
                SystemDnsServerSource(context),
                StaticDnsServerSource(
                    listOf(
                        InetAddress.getByName("8.8.8.8"),
                    )
                )
            )
            return ProtectedDns(listOf(RoutedProtectedDns(sources, vpnRouter)))
        }
    }
}
